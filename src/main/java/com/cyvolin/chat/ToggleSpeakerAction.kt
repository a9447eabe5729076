/*
 * Singleton no-argument callback that toggles the speaker setting through
 * CallCenter.toggleSpeaker.
 */
package com.cyvolin.chat

internal object ToggleSpeakerAction : () -> Unit {
    override fun invoke() = CallCenter.toggleSpeaker()
}
