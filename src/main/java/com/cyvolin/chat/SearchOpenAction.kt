/*
 * Opens search from a blank state: it hides the menu and clears the old keyword and results before
 * showing the panel, so earlier hits never appear.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class SearchOpenAction(
    private val menuOpen: MutableState<Boolean>,
    private val searchKw: MutableState<String>,
    private val searchRes: MutableState<List<Msg>>,
    private val searchOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        searchKw.value = ""
        searchRes.value = emptyList()
        searchOpen.value = true
    }
}
