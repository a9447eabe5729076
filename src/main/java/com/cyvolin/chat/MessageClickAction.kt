/*
 * Handles a tap on one chat message. In multi-select mode, the tap only adds or removes the
 * message id in the selection set. Otherwise it goes by send state and then by message type. Most
 * branches just write a shared state holder, such as the image viewer URL, the video URL or the
 * red-packet pid, for the UI to react to. Resend and voice playback hand the work to helper
 * functions along with the scope and context.
 */
package com.cyvolin.chat

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

internal class MessageClickAction(
    private val m: Msg,
    private val picked: Boolean,
    private val multiMode: MutableState<Boolean>,
    private val multiSel: MutableState<Set<Long>>,
    private val pendingUris: SnapshotStateMap<Long, Uri>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val msgs: MutableState<List<Msg>>,
    private val conv: Conv,
    private val listState: LazyListState,
    private val viewer: MutableState<String?>,
    private val playVideo: MutableState<String?>,
    private val rpOpenPid: MutableState<Long>,
    private val playing: MutableState<Long>,
    private val player: MutableState<MediaPlayer?>,
    private val voicePos: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        if (multiMode.value) {
            // Only positive ids can be selected. `picked` is the selection state captured when
            // this action was built, and it decides between removing and adding.
            if (m.id > 0) multiSel.value = if (picked) multiSel.value - m.id else multiSel.value + m.id
        } else when {
            // The send-state check comes first, so a failed image or video message is resent
            // instead of opened.
            m.sendState == 2 -> resend(pendingUris, scope, ctx, msgs, conv, listState, m) // 失败->点重发
            m.msgType == 2 && m.content.isNotBlank() -> viewer.value = Api.abs(m.content)      // 看大图
            m.msgType == 4 && m.content.isNotBlank() -> playVideo.value = Api.abs(m.content) // 播视频
            // When parseRp returns null, the pid falls back to 0L.
            m.msgType == 6 && m.content.isNotBlank() -> rpOpenPid.value = parseRp(m.content)?.pid ?: 0L  // 开红包
            m.msgType == 7 && m.content.isNotBlank() -> playVoice(scope, playing, player, voicePos, ctx, m)
            else -> {}
        }
    }
}
