/*
 * Singleton no-argument callback that accepts the call by delegating to CallCenter.accept.
 */
package com.cyvolin.chat

internal object AcceptCallAction : () -> Unit {
    override fun invoke() = CallCenter.accept()
}
