package com.cyvolin.chat

/**
 * Only up.first is used, as content; other fields are kept.
 */
private class SendVoiceSetUp(private val up: Pair<String, Int>) : (Msg) -> Msg {
    override fun invoke(m: Msg) = m.copy(content = up.first)
}
