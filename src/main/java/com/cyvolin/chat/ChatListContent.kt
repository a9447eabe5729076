/*
 * Builds the chat message list inside a LazyColumn: an optional loading row at the top, then one
 * row per message with a date divider and a bubble. It holds Compose state that the caller owns
 * and passes it down, so the bubbles and the tap handler read and write the same selection, menu,
 * playback and viewer state.
 */
package com.cyvolin.chat

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatListContent(
    private val loadingMore: MutableState<Boolean>,
    private val msgs: MutableState<List<Msg>>,
    private val isGroup: Boolean,
    private val conv: Conv,
    private val multiSel: MutableState<Set<Long>>,
    private val multiMode: MutableState<Boolean>,
    private val menuFor: MutableState<Msg?>,
    private val pendingUris: SnapshotStateMap<Long, Uri>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val state: LazyListState,
    private val viewer: MutableState<String?>,
    private val playVideo: MutableState<String?>,
    private val rpOpenPid: MutableState<Long>,
    private val playing: MutableState<Long>,
    private val player: MutableState<MediaPlayer?>,
    private val voicePos: MutableState<Float>,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // This row is emitted before the messages, so it is the first list item while older
        // history loads. Its string key never equals a message id key.
        if (loadingMore.value) {
            lazyColumn.item(key = "loading_more") {
                Text(
                    "历史记录加载中…",
                    color = PSUB,
                    fontSize = 12.sp,
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The list is read once so that count, keys, content types and rows all index the same
        // list. A later replacement of msgs starts a new pass instead of shifting indices partway
        // through. Keys are message ids, so two messages with the same id would clash in the list.
        val snapshotMsgs = msgs.value
        lazyColumn.items(
            count = snapshotMsgs.size,
            key = ChatItemKey({ _, m -> m.id }, snapshotMsgs),
            contentType = ChatItemType(snapshotMsgs),
        ) { idx ->
            val m = snapshotMsgs[idx]
            // The first row gets null as its predecessor. For example, idx 3 passes message 2,
            // which lets the divider and the bubble see the row above.
            val prev = if (idx > 0) snapshotMsgs[idx - 1] else null
            DateDivider(snapshotMsgs, prev, idx)
            Bubble(
                m = m, prev = prev, isGroup = isGroup, conv = conv,
                multiSel = multiSel, multiMode = multiMode,
                menuFor = menuFor, pendingUris = pendingUris,
                onPending = { scope.launch { state.scrollToItem(msgs.value.size + 2) } },
                // A tap goes to MessageClickAction, which also toggles selection and resends.
                onOpen = { openMsg ->
                    MessageClickAction(openMsg, openMsg.id in multiSel.value, multiMode, multiSel, pendingUris, scope, ctx,
                        msgs, conv, state, viewer, playVideo, rpOpenPid, playing, player, voicePos)()
                },
                playing = playing, voicePos = voicePos,
            )
        }
    }
}
