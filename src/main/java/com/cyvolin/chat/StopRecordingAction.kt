/*
 * Stops recording and either sends the voice file or shows a toast when the recorder returns no
 * file.
 */
package com.cyvolin.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class StopRecordingAction(
    private val rec: VoiceRecorder,
    private val recording: MutableState<Boolean>,
    private val ctx: Context,
    private val conv: Conv,
    private val scope: CoroutineScope,
    private val msgs: MutableState<List<Msg>>,
    private val listState: LazyListState,
) : () -> Unit {
    override fun invoke() {
        // Taken before stop() is called. coerceAtLeast(1) turns a reported 0 into 1, so the
        // shortest clip is sent as 1 second.
        val sec = rec.seconds().coerceAtLeast(1)
        val f = rec.stop()
        recording.value = false
        // A null file from stop() is treated as too short, and nothing is sent.
        if (f == null) toast(ctx, "录音太短")
        else sendVoice(conv, scope, msgs, listState, ctx, f, sec)
    }
}
