/*
 * Stores the pid parsed from the message content, or 0 when parseRp returns null.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class RpOpenPidAction(
    private val msg: Msg,
    private val rpOpenPid: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        rpOpenPid.value = parseRp(msg.content)?.pid ?: 0L
    }
}
