/*
 * Shows a missed-call notice built from a call count and a caller name.
 */
package com.cyvolin.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun MissedCallText(
    n: Int,
    who: String
) {
    // When n > 1, the text shows the count and adds the latest caller if who is not blank;
    // otherwise a blank who falls back to a generic label.
    val s = if (n > 1)
        "你有 $n 个未接来电" +
                if (who.isNotBlank()) "，最近来自 $who" else ""
    else
        "${who.ifBlank { "对方" }} 的来电未接听"
    Text(s)
}
