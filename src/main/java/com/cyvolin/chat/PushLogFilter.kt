package com.cyvolin.chat

/**
 * Case-insensitive substring match; a line matching any term is kept.
 */
internal object PushLogFilter : (String) -> Boolean {
    override fun invoke(it: String) = it.contains("jpush", true) || it.contains("jiguang", true) ||
        it.contains("JCore", true)
}
