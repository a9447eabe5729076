/*
 * Click action that flips this group's key in the shared selection through toggle.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class ForwardToggleGroup(
    private val key: String,
    private val sel: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() { toggle(sel, key) }
}
