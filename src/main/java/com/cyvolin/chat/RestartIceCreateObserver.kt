/*
 * Sets an ICE-restart offer as local description through RestartIceLocalSetObserver. Null offers
 * and any failure are silently ignored, unlike the call-setup observers.
 */
package com.cyvolin.chat

import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class RestartIceCreateObserver(private val pc: PeerConnection) : SdpObserver {
  override fun onCreateSuccess(sdp: SessionDescription?) { if (sdp != null) pc.setLocalDescription(RestartIceLocalSetObserver(pc), sdp) }
  override fun onCreateFailure(m: String?) {}
  override fun onSetSuccess() {}
  override fun onSetFailure(m: String?) {}
}
