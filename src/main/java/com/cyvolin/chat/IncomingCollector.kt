/*
 * Forwards each JSON object emitted to it to CallCenter.onIncoming, as a flow collector.
 */
package com.cyvolin.chat

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal object IncomingCollector : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) { CallCenter.onIncoming(value) }
}
