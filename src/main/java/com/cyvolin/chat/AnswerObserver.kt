/*
 * Observes applying the remote answer: success sets remoteSet to true and only then calls
 * flushIce, so flushIce already sees the flag set. A failure calls fail.
 */
package com.cyvolin.chat

import com.cyvolin.chat.CallCenter.fail
import com.cyvolin.chat.CallCenter.flushIce
import com.cyvolin.chat.CallCenter.remoteSet
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class AnswerObserver : SdpObserver {
  override fun onSetSuccess() { remoteSet = true; flushIce() }
  override fun onSetFailure(reason: String?) { fail("无法建立通话") }
  override fun onCreateSuccess(sdp: SessionDescription?) {}
  override fun onCreateFailure(reason: String?) {}
}
