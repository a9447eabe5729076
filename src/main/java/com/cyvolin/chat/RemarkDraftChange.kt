/*
 * Draft-change handler that keeps at most 32 characters, so a 40-character paste stores its first
 * 32.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class RemarkDraftChange(private val remarkDraft: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        remarkDraft.value = value.take(32)
    }
}
