/*
 * Builds the send button label, which appends the number of selected targets in parentheses when
 * at least one is selected.
 */
package com.cyvolin.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun ForwardSendLabel(sel: MutableState<Set<String>>): @Composable RowScope.() -> Unit = { Text(if (sel.value.isEmpty()) "发送" else "发送(${sel.value.size})") }
