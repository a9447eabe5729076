/*
 * Click callback that takes no arguments and opens the system photo picker for images only; the
 * picked Uri, or null, goes to the launcher's result callback.
 */
package com.cyvolin.chat

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts


internal class PickImageAction(private val launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) : () -> Unit {
    override fun invoke() {
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}
