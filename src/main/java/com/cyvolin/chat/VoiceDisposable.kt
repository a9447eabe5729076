/*
 * Compose effect cleanup that stops voice playback and clears its player, playing and position
 * states, then cancels the recorder.
 */
package com.cyvolin.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class VoiceDisposable(private val rec: VoiceRecorder, private val player: MutableState<android.media.MediaPlayer?>, private val playing: MutableState<Long>, private val voicePos: MutableState<Float>) : DisposableEffectResult {
    override fun dispose() { stopVoice(player, playing, voicePos); rec.cancel() }
}
