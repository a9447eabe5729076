/*
 * Singleton callback that hangs up through CallCenter, the same as HangupCallAction.
 */
package com.cyvolin.chat

internal object ScreenHangupAction : () -> Unit {
    override fun invoke() = CallCenter.hangup()
}
