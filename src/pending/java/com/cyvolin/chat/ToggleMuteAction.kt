package com.cyvolin.chat

/**
 * Takes no target value, so CallCenter alone decides the new mute state.
 */
private object ToggleMuteAction : () -> Unit {
    override fun invoke() = CallCenter.toggleMute()
}
