/*
 * Flips emojiOpen, so successive calls alternate between open and closed.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class ToggleEmojiAction(
    private val emojiOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { emojiOpen.value = !emojiOpen.value }
}
