/*
 * Handler for the plus menu's video entry. It first hides the plus menu and then passes everything
 * to pickMedia: the video and image pickers, the photo-permission launcher, the context and the
 * pendingPick state. The "video" argument tells pickMedia which kind of pick was asked for.
 */
package com.cyvolin.chat

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState

internal class PickVideoAction(
    private val plusOpen: MutableState<Boolean>,
    private val videoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val imgPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val photoPerm: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val ctx: Context,
    private val pendingPick: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        plusOpen.value = false
        pickMedia(videoPicker, imgPicker, photoPerm, ctx, pendingPick, "video")
    }
}
