/*
 * Select-all checkbox callback: checked adds every friend key to the selection, unchecked removes
 * them all, and keys outside friendKeys stay as they are.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class ForwardSelectAllCheck(
    private val friendKeys: Set<String>,
    private val sel: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) { sel.value = if (checked) sel.value + friendKeys else sel.value - friendKeys }
}
