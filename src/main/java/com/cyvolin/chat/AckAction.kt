/*
 * Wraps an acknowledgement callback as a function object whose invocation runs that callback.
 */
package com.cyvolin.chat

class AckAction(private val ack: () -> Unit) : () -> Unit {
    override fun invoke() = ack()
}
