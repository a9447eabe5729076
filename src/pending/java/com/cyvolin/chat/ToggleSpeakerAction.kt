package com.cyvolin.chat

/**
 * Takes no target state; CallCenter.toggleSpeaker decides the resulting speaker setting.
 */
private object ToggleSpeakerAction : () -> Unit {
    override fun invoke() = CallCenter.toggleSpeaker()
}
