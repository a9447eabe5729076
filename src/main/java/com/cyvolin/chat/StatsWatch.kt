package com.cyvolin.chat

import kotlinx.coroutines.delay

// Polls the peer connection's stats every 4 seconds while a call is shown.
private suspend fun statsWatch() {
    if (CallCenter.ended || CallCenter._ui.value == null) return
    delay(4000)
    while (true) {
        val conn = CallCenter.pc
        // A null connection skips this tick but keeps polling; getStats errors are swallowed.
        if (conn != null) { runCatching { conn.getStats(StatsCallback()) } }
        if (CallCenter.ended || CallCenter._ui.value == null) break
        delay(4000)
    }
}
