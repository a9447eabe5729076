package com.cyvolin.chat

internal class LoadConvsBlock(
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val convs: androidx.compose.runtime.MutableState<List<Conv>>,
    private val err: androidx.compose.runtime.MutableState<String>,
) {
    /**
     * Suspends while conversations reload into the loading, list and error states.
     */
    suspend operator fun invoke() = loadConvs(loading, convs, err, true)
}
