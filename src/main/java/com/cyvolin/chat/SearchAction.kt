/*
 * A callback that bundles the search state holders and the scope and hands them to doSearch on
 * each call.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class SearchAction(
    private val kw: MutableState<String>,
    private val scope: CoroutineScope,
    private val tip: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val searched: MutableState<Boolean>,
    private val hit: MutableState<UserHit?>,
) : () -> Unit {
    /**
     * kw is read on each call, so the latest text is searched.
     */
    override fun invoke() { doSearch(scope, tip, busy, searched, hit, kw.value) }
}
