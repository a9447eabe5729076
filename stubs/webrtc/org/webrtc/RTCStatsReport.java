// Stand-in for the native WebRTC engine (org.webrtc, stubs/webrtc): carries no media.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
  private final Map<String, RTCStats> stats;

  RTCStatsReport(Map<String, RTCStats> stats) { this.stats = stats; }

  public Map<String, RTCStats> getStatsMap() { return stats; }
}
