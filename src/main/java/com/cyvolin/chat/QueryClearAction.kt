/*
 * Resets the shared query state to empty, clearing the search.
 */
package com.cyvolin.chat

internal class QueryClearAction(private val query: androidx.compose.runtime.MutableState<String>) : () -> Unit {
    override fun invoke() {
        query.value = ""
    }
}
