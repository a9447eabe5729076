package com.cyvolin.chat

/**
 * Stateless object; each invocation only delegates to CallCenter.accept.
 */
private object AcceptCallAction : () -> Unit {
    override fun invoke() = CallCenter.accept()
}
