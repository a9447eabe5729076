/*
 * Reloads the conversation list by calling loadConvs with quiet set to true.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal suspend fun reloadConvs(
    loading: MutableState<Boolean>,
    convs: MutableState<List<Conv>>,
    err: MutableState<String>,
) {
    loadConvs(loading, convs, err, quiet = true)
}
