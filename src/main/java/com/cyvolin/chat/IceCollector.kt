/*
 * Forwards each JSON object emitted to it to CallCenter.onIce, as a flow collector.
 */
package com.cyvolin.chat

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal object IceCollector : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) { CallCenter.onIce(value) }
}
