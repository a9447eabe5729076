/*
 * Predicate that matches log lines mentioning any of three push-library tags, ignoring case.
 */
package com.cyvolin.chat

internal object PushLogFilter : (String) -> Boolean {
    override fun invoke(line: String) = line.contains("jpush", true) || line.contains("jiguang", true) ||
        line.contains("JCore", true)
}
