/*
 * Singleton callback that hangs up through CallCenter, with the same effect as HangupCallAction.
 */
package com.cyvolin.chat

internal object MiniBarHangupAction : () -> Unit {
    override fun invoke() = CallCenter.hangup()
}
