/*
 * Stores each emitted kick message in state, so only the most recent value remains.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class KickedCollector(private val kicked: MutableState<String?>) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        kicked.value = value
    }
}
