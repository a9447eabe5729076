/*
 * Singleton no-argument callback that ends the call through CallCenter.hangup.
 */
package com.cyvolin.chat

internal object HangupCallAction : () -> Unit {
    override fun invoke() = CallCenter.hangup()
}
