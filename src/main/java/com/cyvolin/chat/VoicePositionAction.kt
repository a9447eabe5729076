/*
 * Returns the current voice playback position, reading the shared state on every call.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class VoicePositionAction(
    private val voicePos: MutableState<Float>,
) : () -> Float {
    override fun invoke(): Float = voicePos.value
}
