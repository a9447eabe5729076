package com.cyvolin.chat

/**
 * Returns a copy with sendState set to 2; other fields unchanged.
 */
internal object SendVoiceSendFailed : (Msg) -> Msg {
    override fun invoke(m: Msg) = m.copy(sendState = 2)
}
