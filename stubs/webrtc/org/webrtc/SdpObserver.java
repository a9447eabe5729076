// Stand-in for the native WebRTC engine (org.webrtc, stubs/webrtc): carries no media.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);
  void onSetSuccess();
  void onCreateFailure(String error);
  void onSetFailure(String error);
}
