/*
 * Stores each edited search text as the keyword later read when searching.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class SearchQueryChange(private val searchKwState: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) { searchKwState.value = v }

}
