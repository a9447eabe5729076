package com.cyvolin.chat

/**
 * Sets sendState 1, while ResendStatusReset sets 2; nothing else changes.
 */
internal object ResendReset : (Msg) -> Msg { override fun invoke(m: Msg) = m.copy(sendState = 1) }
