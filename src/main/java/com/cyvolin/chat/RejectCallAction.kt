/*
 * Singleton no-argument callback that rejects the call through CallCenter.reject.
 */
package com.cyvolin.chat

internal object RejectCallAction : () -> Unit {
    override fun invoke() = CallCenter.reject()
}
