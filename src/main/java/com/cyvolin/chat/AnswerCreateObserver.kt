/*
 * Takes the answer created after a remote offer is applied and sets it as local description with
 * AnswerLocalSetObserver, which emits call:answer. A null or failed creation calls fail.
 */
package com.cyvolin.chat

import com.cyvolin.chat.CallCenter.fail
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class AnswerCreateObserver(private val pc: PeerConnection) : SdpObserver {
  override fun onCreateSuccess(ans: SessionDescription?) { if (ans == null) fail("无法建立通话") else pc.setLocalDescription(AnswerLocalSetObserver(pc), ans) }
  override fun onCreateFailure(reason: String?) { fail("无法建立通话") }
  override fun onSetSuccess() {}
  override fun onSetFailure(reason: String?) {}
}
