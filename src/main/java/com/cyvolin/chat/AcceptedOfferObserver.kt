/*
 * Takes the offer created on the accepting side and sets it as local description with
 * AcceptedLocalSetObserver, which emits it. A null or failed creation calls fail, and the set
 * callbacks stay empty.
 */
package com.cyvolin.chat

import com.cyvolin.chat.CallCenter.fail
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class AcceptedOfferObserver(private val pc: PeerConnection) : SdpObserver {
  override fun onCreateSuccess(sdp: SessionDescription?) { if (sdp == null) fail("无法建立通话") else pc.setLocalDescription(AcceptedLocalSetObserver(pc), sdp) }
  override fun onCreateFailure(reason: String?) { fail("无法建立通话") }
  override fun onSetSuccess() {}
  override fun onSetFailure(reason: String?) {}
}
