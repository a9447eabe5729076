/*
 * Marks a message as failed by setting its sendState to 2.
 */
package com.cyvolin.chat

internal object DoSendFailed : (Msg) -> Msg { override fun invoke(m: Msg) = m.copy(sendState = 2) }
