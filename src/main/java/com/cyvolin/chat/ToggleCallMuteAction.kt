/*
 * A no-argument action whose every call just runs CallCenter.toggleMute.
 */
package com.cyvolin.chat

internal object ToggleCallMuteAction : () -> Unit {
    override fun invoke() = CallCenter.toggleMute()
}
