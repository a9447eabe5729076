/*
 * Observes applying a remote offer. On success it sets remoteSet, calls flushIce, then creates an
 * answer with empty constraints and hands it to AnswerCreateObserver, which leads on to emitting
 * call:answer. A failure calls fail.
 */
package com.cyvolin.chat

import com.cyvolin.chat.CallCenter.fail
import com.cyvolin.chat.CallCenter.flushIce
import com.cyvolin.chat.CallCenter.remoteSet
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class OfferObserver(private val pc: PeerConnection) : SdpObserver {
  override fun onSetSuccess() { remoteSet = true; flushIce(); pc.createAnswer(AnswerCreateObserver(pc), MediaConstraints()) }
  override fun onSetFailure(reason: String?) { fail("无法建立通话") }
  override fun onCreateSuccess(sdp: SessionDescription?) {}
  override fun onCreateFailure(reason: String?) {}
}
