/*
 * Reacts to two kinds of peer connection events and leaves all other callbacks empty. Local ICE
 * candidates are sent over the socket under the current callId. Connection state changes set the
 * status text, restart ICE and start the watch.
 */
package com.cyvolin.chat

import com.cyvolin.chat.CallCenter._ui
import com.cyvolin.chat.CallCenter.connectedNow
import com.cyvolin.chat.CallCenter.ended
import com.cyvolin.chat.CallCenter.lastInBytes
import com.cyvolin.chat.CallCenter.main
import com.cyvolin.chat.CallCenter.restartIce
import com.cyvolin.chat.CallCenter.stallTicks
import com.cyvolin.chat.CallCenter.startWatch
import com.cyvolin.chat.CallCenter.update
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

// 通话连接观察：发送本地 ICE 候选；连接中断(failed)或不稳(disconnected)时都重启 ICE。
internal class PcObserver : PeerConnection.Observer {
  override fun onSignalingChange(s: PeerConnection.SignalingState?) {}

  override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) { }

  override fun onIceConnectionReceivingChange(b: Boolean) {}

  override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}

  override fun onIceCandidate(c: IceCandidate?) {
    if (c == null) return
    val cid = _ui.value?.callId
    // Candidates produced before a callId is known are dropped, not queued.
    if (cid.isNullOrBlank()) return
    // Sent as {callId, candidate:{candidate, sdpMid, sdpMLineIndex}}, with c.sdp as the candidate
    // string.
    SocketMgr.emit("call:ice", JSONObject().put("callId", cid).put("candidate",
      JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex)))
  }

  override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}

  override fun onAddStream(s: MediaStream?) {}

  override fun onRemoveStream(s: MediaStream?) {}

  override fun onDataChannel(c: DataChannel?) {}

  override fun onRenegotiationNeeded() {}

  override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {}

  override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) {
    // Runs on the main handler and does nothing once ended is set, so state changes arriving after
    // hang-up are ignored.
    main.post {
      if (ended) return@post
      when (state) {
        // Reaching connected resets stallTicks to 0 and lastInBytes to -1 before calling
        // connectedNow.
        PeerConnection.PeerConnectionState.CONNECTED -> { stallTicks = 0; lastInBytes = -1; connectedNow() }
        // Failed and disconnected both post a status text, restart ICE with the state name, then
        // start the watch; all other states are ignored.
        PeerConnection.PeerConnectionState.FAILED -> { update(text = "线路中断，正在重连…"); restartIce("failed"); startWatch() }
        PeerConnection.PeerConnectionState.DISCONNECTED -> { update(text = "线路不稳，正在重连…"); restartIce("disconnected"); startWatch() }
        else -> {}
      }
    }
  }
}
