/*
 * Cancels the recorder and clears the recording flag; unlike the stop path, it sends nothing.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class CancelRecordingAction(
    private val rec: VoiceRecorder,
    private val recording: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        rec.cancel()
        recording.value = false
    }
}
