/*
 * Second step of the accepting side's offer: once setLocalDescription succeeds, the peer
 * connection's current local description is emitted as call:offer, and a set failure calls fail.
 */
package com.cyvolin.chat

import com.cyvolin.chat.CallCenter.emitSdp
import com.cyvolin.chat.CallCenter.fail
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class AcceptedLocalSetObserver(private val pc: PeerConnection) : SdpObserver {
  override fun onSetSuccess() { emitSdp("call:offer", pc.localDescription) }
  override fun onSetFailure(reason: String?) { fail("无法建立通话") }
  override fun onCreateSuccess(sdp: SessionDescription?) {}
  override fun onCreateFailure(reason: String?) {}
}
