package com.cyvolin.chat

import java.io.File

/**
 * Fills content from up.first and videoUri from the integer info.second.
 */
private class SendVideoSetUp(
    private val up: Pair<String, Int>,
    private val info: Pair<File, Int>,
) : (Msg) -> Msg {
    override fun invoke(m: Msg) = m.copy(
        content = up.first,
        videoUri = info.second.toString(),
    )
}
