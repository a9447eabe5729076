package com.cyvolin.chat

/**
 * A singleton, so every caller receives the same function instance.
 */
private object RejectCallAction : () -> Unit {
    override fun invoke() = CallCenter.reject()
}
