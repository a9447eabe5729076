/*
 * Renders a 10 dp spacer and then a full-width card with two rows separated by a thin divider, for
 * use as one lazy-list item. Tapping the first row sets the shared scanning flag to true. Tapping
 * the second row opens the system image picker through the given launcher.
 */
package com.cyvolin.chat

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Card with the two QR code entries: live scan and picking an image from the gallery.
internal class AddFriendScanItem(private val scanningState: MutableState<Boolean>, private val pickLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The spacer sits outside the card's Column, so the gap above the card is not painted with
        // the card background.
        Spacer(Modifier.height(10.dp))
        val scanning = this.scanningState
        val launcher = this.pickLauncher
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(PCARD)
        ) {
            // The scan handler is created once and kept across recompositions
            val onScan = remember { SetScanningTrue(scanning) }
            AddRow("扫一扫", "对准二维码自动识别", onScan)
            HorizontalDivider(thickness = 0.6.dp, color = PLINE)
            // Unlike the scan handler, a new PickImageAction is built on every recomposition; it
            // only holds the launcher, so each instance opens the same picker.
            AddRow("从相册选择二维码", "选一张带二维码的图片识别", PickImageAction(launcher))
        }
    }
}
