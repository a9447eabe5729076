/*
 * Forwards each JSON object emitted to it to CallCenter.onAccepted, as a flow collector.
 */
package com.cyvolin.chat

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal object AcceptedCollector : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) { CallCenter.onAccepted(value) }
}
