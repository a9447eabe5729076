package com.cyvolin.chat

/**
 * Sets sendState 1, while ResendFailed sets 2; nothing else changes.
 */
internal object ResendMarkSending : (Msg) -> Msg { override fun invoke(m: Msg) = m.copy(sendState = 1) }
