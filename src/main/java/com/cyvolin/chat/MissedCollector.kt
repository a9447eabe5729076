/*
 * Adapts a Compose state into a FlowCollector so each emitted missed-call JSON replaces the
 * previous value.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/** 把漏接来电事件写入 state */
internal class MissedCollector(private val missed: MutableState<JSONObject?>) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) { missed.value = value }
}
