/*
 * Forwards each JSON object emitted to it to CallCenter.onAnswer, as a flow collector.
 */
package com.cyvolin.chat

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal object AnswerCollector : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) { CallCenter.onAnswer(value) }
}
