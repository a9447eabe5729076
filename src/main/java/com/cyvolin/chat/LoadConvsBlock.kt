/*
 * Suspending callable that calls loadConvs with true, writing into the given loading, list and
 * error state.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class LoadConvsBlock(
    private val loading: MutableState<Boolean>,
    private val convs: MutableState<List<Conv>>,
    private val err: MutableState<String>,
) {
    suspend operator fun invoke() = loadConvs(loading, convs, err, true)
}
