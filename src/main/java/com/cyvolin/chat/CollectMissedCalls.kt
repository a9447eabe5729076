/*
 * Mirrors missed-call events from the socket flow into a Compose state.
 */
package com.cyvolin.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun collectMissedCalls(missed: MutableState<JSONObject?>) {
    // Keyed on Unit, so collection starts once and is cancelled when this leaves composition.
    LaunchedEffect(Unit) { SocketMgr.callMissed.collect(MissedCollector(missed)) }
}
