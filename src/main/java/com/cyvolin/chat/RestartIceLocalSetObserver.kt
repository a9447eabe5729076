/*
 * Second step of an ICE restart, after RestartIceCreateObserver. Set failures are ignored here, so
 * a failed restart emits no offer and does not call fail.
 */
package com.cyvolin.chat

import com.cyvolin.chat.CallCenter.emitSdp
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

// ICE 重启：本地描述设置成功后发送新的 offer。
internal class RestartIceLocalSetObserver(private val pc: PeerConnection) : SdpObserver {
  override fun onSetSuccess() { emitSdp("call:offer", pc.localDescription) }
  override fun onSetFailure(m: String?) {}
  override fun onCreateSuccess(sdp: SessionDescription?) {}
  override fun onCreateFailure(m: String?) {}
}
