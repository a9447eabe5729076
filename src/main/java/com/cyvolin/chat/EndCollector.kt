/*
 * Forwards each JSON object emitted to it to CallCenter.onEnd, as a flow collector.
 */
package com.cyvolin.chat

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal object EndCollector : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) { CallCenter.onEnd(value) }
}
