/*
 * Writes each edited query text straight into the shared query state.
 */
package com.cyvolin.chat

internal class QueryChangeAction(private val query: androidx.compose.runtime.MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        query.value = value
    }
}
