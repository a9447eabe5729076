/*
 * Checkbox callback that adds this friend's key to the shared selection when checked and removes
 * it otherwise.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class ForwardCheckFriend(
    private val key: String,
    private val sel: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) { sel.value = if (checked) sel.value + key else sel.value - key }
}
