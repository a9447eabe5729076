// Stand-in for the native WebRTC engine (org.webrtc, stubs/webrtc): carries no media.
package org.webrtc;

public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}
