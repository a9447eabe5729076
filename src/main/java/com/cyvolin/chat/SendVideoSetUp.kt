package com.cyvolin.chat

import java.io.File

/**
 * Fills content from up.first and videoUri from the file info.first.
 */
internal class SendVideoSetUp(
    private val up: Pair<String, Int>,
    private val info: Pair<File, Int>,
) : (Msg) -> Msg {
    override fun invoke(m: Msg) = m.copy(
        content = up.first,
        videoUri = info.first.toString(),
    )
}
