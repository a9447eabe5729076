/*
 * Totals bytesReceived and packetsReceived across every inbound-rtp entry of a delivered stats
 * report, then posts one figure to CallCenter.onStatsTick through CallCenter.main; a null report
 * posts nothing.
 */
package com.cyvolin.chat

import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

internal class StatsCallback : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport?) {
        if (report == null) return
        var bytes = 0L
        var pkts  = 0L
        for (s in report.statsMap.values) {
            if (s.type == "inbound-rtp") {
                bytes += (s.members["bytesReceived"] as? Number)?.toLong() ?: 0L
                pkts  += (s.members["packetsReceived"] as? Number)?.toLong() ?: 0L
            }
        }
        // The packet count stands in when bytes sum to zero, so 0 bytes and 120 packets reports
        // 120.
        val reported = if (bytes > 0) bytes else pkts
        CallCenter.main.post { CallCenter.onStatsTick(reported) }
    }
}
