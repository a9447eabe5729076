/*
 * Final step of answering: once the created answer is set as local description, it is emitted as
 * call:answer. A set failure calls fail, and the create callbacks stay empty.
 */
package com.cyvolin.chat

import com.cyvolin.chat.CallCenter.emitSdp
import com.cyvolin.chat.CallCenter.fail
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class AnswerLocalSetObserver(private val pc: PeerConnection) : SdpObserver {
  override fun onSetSuccess() { emitSdp("call:answer", pc.localDescription) }
  override fun onSetFailure(reason: String?) { fail("无法建立通话") }
  override fun onCreateSuccess(sdp: SessionDescription?) {}
  override fun onCreateFailure(reason: String?) {}
}
