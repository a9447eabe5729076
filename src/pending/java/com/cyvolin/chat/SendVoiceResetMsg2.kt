package com.cyvolin.chat

/**
 * Returns a copy with sendState set to 2; other fields unchanged.
 */
private object SendVoiceResetMsg2 : (Msg) -> Msg {
    override fun invoke(m: Msg) = m.copy(sendState = 2)
}
