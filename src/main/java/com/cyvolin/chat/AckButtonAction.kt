/*
 * Function object that runs the wrapped acknowledgement callback each time it is invoked.
 */
package com.cyvolin.chat

class AckButtonAction(private val ack: () -> Unit) : () -> Unit {
    override fun invoke() = ack()
}
