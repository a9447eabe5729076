package com.cyvolin.chat

import kotlinx.coroutines.flow.FlowCollector

internal class KickedCollector(private val kicked: androidx.compose.runtime.MutableState<String?>) : FlowCollector<String> {
    /**
     * Each emission overwrites kicked; only the latest value is kept.
     */
    override suspend fun emit(value: String) {
        kicked.value = value
    }
}
