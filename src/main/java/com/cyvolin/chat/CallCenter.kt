/*
 * Runs one audio-only WebRTC voice call at a time, from invite to teardown, and publishes its
 * progress as a single nullable Ui value that any screen can observe. Public entry points (start,
 * accept, reject, hangup, the toggles) and the internal socket handlers (onIncoming, onAccepted,
 * onOffer, onAnswer, onIce, onEnd) share the session fields below and move Ui.stage from ringing
 * or incoming, through connecting, to connected and then ended. The caller builds the peer
 * connection and sends the offer only after the callee accepts. ICE candidates that arrive before
 * a remote description is set wait in a queue until flushIce runs. finish is the one teardown
 * path: it latches ended, stops timers and tones, disposes media and clears the Ui 1.6 s later.
 */
package com.cyvolin.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * 语音通话控制器（WebRTC 纯音频）：call:* 信令
 * （invite/accept/reject/cancel/hangup/offer/answer/ice/seen/end）+ 全局通话 UI 状态。
 *
 * UI 走单例状态 ui:StateFlow，任何屏幕都可订阅，浮层天然全局。
 */
object CallCenter {

  /**
   * Immutable snapshot of the call. Each change replaces _ui with a copy, so StateFlow collectors
   * see every transition. beginOutgoing creates it with a blank callId, and sendInvite keeps
   * re-sending only while that callId stays blank.
   */
  data class Ui(
    val callId: String = "",
    val peerId: Long = 0,
    val peerName: String = "",
    val role: String = "caller",       // caller | callee
    val stage: String = "ringing",     // ringing | incoming | connecting | connected | ended | needperm
    val text: String = "",
    val seconds: Int = 0,
    val muted: Boolean = false,
    val speaker: Boolean = false,
  )

  /**
   * Null means no call. start and onIncoming refuse to begin while it is non-null, which includes
   * the 1.6 s "ended" display window before finish clears it.
   */
  internal val _ui = MutableStateFlow<Ui?>(null)
  val ui: StateFlow<Ui?> = _ui.asStateFlow()
  /**
   * Compose state, so a change recomposes its readers. beginOutgoing, onIncoming and finish reset
   * it to false, so each new or ending call is shown expanded.
   */
  var minimized by mutableStateOf(false)
    private set
  fun updateMinimized(v: Boolean) { minimized = v }

  /**
   * SupervisorJob keeps one failed child (a listener, the ticker or the stats watcher) from
   * cancelling the others. Dispatchers.Main runs coroutine bodies on the same looper as the main
   * Handler's posts.
   */
  private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
  internal val main = Handler(Looper.getMainLooper())
  private fun ctx(): Context = AppCtx.ctx

  // —— WebRTC 会话态 —— //
  private var factory: PeerConnectionFactory? = null
  private var source: AudioSource? = null
  private var track: AudioTrack? = null
  private var adm: JavaAudioDeviceModule? = null
  /**
   * Created lazily by buildPc and shared by the offer, answer, ICE and restart paths. cleanupMedia
   * sets it back to null after close and dispose.
   */
  internal var pc: PeerConnection? = null
  /**
   * Teardown latch. finish sets it, and the timers and onEnd check it so teardown happens once.
   * Each new call clears it again.
   */
  internal var ended = false
  /**
   * Stays false until a setRemoteDescription succeeds. While it is false, onIce queues candidates
   * in pendingIce instead of applying them.
   */
  internal var remoteSet = false
  private val pendingIce = ArrayList<IceCandidate>()
  /**
   * Filled asynchronously by loadIce. buildPc reads whatever list is present at that moment, so a
   * connection built before the fetch returns uses an empty list.
   */
  internal var iceServers: List<PeerConnection.IceServer> = emptyList()
  private var ticker: Job? = null
  private var inviteRetry: Runnable? = null
  private var noAnswer: Runnable? = null
  /**
   * Counts invite emits since beginOutgoing reset it to 0.
   */
  internal var inviteTries = 0
  private var watchJob: Job? = null
  /**
   * -1 means no baseline yet. onStatsTick stores the first positive total here and compares later
   * totals against it.
   */
  internal var lastInBytes = -1L
  internal var stallTicks = 0
  /**
   * Wall-clock time in ms of the last ICE restart. restartIce uses it for an 8 s throttle, and
   * cleanupMedia does not reset it.
   */
  private var lastRestartAt = 0L

  /**
   * Idempotent through the wired flag. Each listener runs in its own coroutine, so a listener that
   * suspends indefinitely does not hold up the others.
   */
  fun wire() {
    if (wired) return
    wired = true
    // 监听 Socket 上的 call:* 信令事件
    scope.launch { wireIncoming() }
    scope.launch { wireAccepted() }
    scope.launch { wireOffer() }
    scope.launch { wireAnswer() }
    scope.launch { wireIce() }
    scope.launch { wireEnd() }
  }
  private var wired = false

  // —— 主动入口 —— //
  fun start(peerId: Long, peerName: String) {
    // Ignores the request while any call state exists. A peerId of 0 or below returns silently.
    // Without microphone permission, it only records a needperm state with no media built;
    // onPermGranted or onPermGrantedForAnswer resumes from that state.
    if (_ui.value != null) return  // 已有会话
    ended = false
    if (peerId <= 0) return
    if (!hasPermission(ctx(), Manifest.permission.RECORD_AUDIO)) {
      _ui.value = Ui(peerId = peerId, peerName = peerName, role = "caller", stage = "needperm", text = "开启麦克风才能通话")
      return
    }
    beginOutgoing(peerId, peerName)
  }
  fun onPermGranted() {
    val s = _ui.value ?: return
    // Resumes only from needperm and reuses the peerId and peerName stored when start hit the
    // permission check.
    if (s.stage != "needperm") return
    ended = false
    beginOutgoing(s.peerId, s.peerName)
  }
  /**
   * Works from any state, needperm included, because finish only requires ended to be false.
   */
  fun onPermDenied() { finish("没有麦克风权限，无法通话") }

  fun accept() {
    val s = _ui.value ?: return
    // Requires the callee state and callId that onIncoming stored; any other state makes this a
    // no-op.
    if (s.role != "callee" || s.callId.isBlank()) return
    if (!hasPermission(ctx(), Manifest.permission.RECORD_AUDIO)) {
      _ui.value = s.copy(stage = "needperm", text = "开启麦克风才能接听")
      return
    }
    // The stage becomes connecting before media is built, so an ensureAudio failure goes through
    // fail, which sends call:hangup for the known callId. The callee builds no peer connection
    // here and waits for the caller's offer in onOffer. The 20 s timeout replaces the 21 s one
    // armed by onIncoming.
    stopTone(); update(stage = "connecting", text = "正在接通…")
    if (!ensureAudio()) { fail("麦克风初始化失败"); return }
    startCallSession(); loadIce()
    SocketMgr.emitAck("call:accept", JSONObject().put("callId", s.callId), AcceptHandler)
    scheduleNoAnswer(20000, "通话已结束")
  }

  /** needperm 抽屉同意后：被叫继续接听、主叫继续呼出 */
  fun onPermGrantedForAnswer() {
    val s = _ui.value ?: return
    // Sends the callee to accept; any other role goes to onPermGranted, which acts only from
    // needperm.
    if (s.role == "callee") accept() else onPermGranted()
  }
  fun reject() {
    val s = _ui.value ?: return
    if (s.role != "callee") return
    // Sends the reject event only when a callId is known; the local call ends either way.
    if (s.callId.isNotBlank()) SocketMgr.emit("call:reject", JSONObject().put("callId", s.callId))
    finish("已拒绝")
  }
  fun hangup() {
    val s = _ui.value ?: return
    if (s.callId.isNotBlank()) {
      // A caller still ringing cancels the invite; every other case sends hangup. Example: a
      // caller at connecting after accept sends call:hangup and shows "已取消", because the stage is
      // not connected.
      val ev = if (s.role == "caller" && s.stage == "ringing") "call:cancel" else "call:hangup"
      SocketMgr.emit(ev, JSONObject().put("callId", s.callId))
    }
    finish(if (s.stage == "connected") "通话结束" else "已取消")
  }

  fun toggleMute() {
    val s = _ui.value ?: return
    val next = !s.muted
    // The track is enabled when not muted. With no track (before ensureAudio or after cleanup),
    // only the Ui flag flips.
    runCatching { track?.setEnabled(!next) }
    _ui.value = s.copy(muted = next)
  }
  fun toggleSpeaker() {
    val s = _ui.value ?: return
    val next = !s.speaker
    // Routes audio first, then stores the choice. connectedNow reapplies the stored value when the
    // call connects.
    routeAudio(next)
    _ui.value = s.copy(speaker = next)
  }

  // —— 呼出 —— //
  private fun beginOutgoing(peerId: Long, peerName: String) {
    // The Ui moves to ringing first, so the ringback tone and any failure have a state to act on.
    // The audio track must exist before onAccepted calls addLocalTrack. The peer connection itself
    // waits for the accept.
    ended = false; inviteTries = 0
    minimized = false
    _ui.value = Ui(peerId = peerId, peerName = peerName, role = "caller", stage = "ringing", text = "正在呼叫…")
    startTone(false)
    // Uses finish rather than fail because no callId exists yet to hang up.
    if (!ensureAudio()) { finish("麦克风初始化失败"); return }
    startCallSession()
    loadIce()
    sendInvite()
    scheduleNoAnswer(24000, "对方无应答")
  }

  private fun sendInvite() {
    val s = _ui.value ?: return
    // Stops once a callId has been set or the call has ended, so retries never send a second
    // invite after one is acknowledged.
    if (ended || _ui.value?.callId?.isNotBlank() == true) return
    inviteTries++
    SocketMgr.emitAck("call:invite", JSONObject().put("to", s.peerId), SendInviteHandler)
  }
  /**
   * Cancels any earlier retry, so at most one is pending. The retry fires after 2.6 s and sends
   * only while the stage is still ringing.
   */
  internal fun scheduleInviteRetry() { cancelInviteRetry(); inviteRetry = Runnable { if (!ended && _ui.value?.stage == "ringing") sendInvite() }; main.postDelayed(inviteRetry!!, 2600) }
  internal fun cancelInviteRetry() { inviteRetry?.let { main.removeCallbacks(it) }; inviteRetry = null }

  private fun scheduleNoAnswer(ms: Long, andThen: String) {
    cancelNoAnswer()
    // Fires only if the call never reached connected. The timeouts are 24 s for a ringing caller,
    // 21 s for an unanswered callee, and 20 s from accept to connected. A callee still connecting
    // hangs up (fail), so the caller, whose timeout ended with the accept, ends too.
    noAnswer = Runnable { if (!ended && _ui.value?.stage != "connected") { if (_ui.value?.stage == "connecting") fail(andThen) else finish(andThen) } }
    // Cancelling first keeps one timeout pending, so accept's 20 s timeout replaces onIncoming's
    // 21 s one instead of running alongside it.
    main.postDelayed(noAnswer!!, ms)
  }
  private fun cancelNoAnswer() { noAnswer?.let { main.removeCallbacks(it) }; noAnswer = null }

  // —— 收信 —— //
  internal fun onIncoming(msg: JSONObject) {
    // A second invite is dropped while any call state exists.
    if (_ui.value != null) return
    val from = msg.optJSONObject("from") ?: return
    val callId = msg.optString("callId")
    if (callId.isBlank()) return
    // Falls back from remark to nickname to username, then to "对方". Example: remark "", nickname
    // "Ann" gives "Ann".
    val peerName = (from.optString("remark").ifBlank { from.optString("nickname") }.ifBlank { from.optString("username") }).ifBlank { "对方" }
    ended = false; minimized = false
    // optLong yields 0 when "id" is missing.
    _ui.value = Ui(callId = callId, peerId = from.optLong("id"), peerName = peerName, role = "callee", stage = "incoming", text = "邀请你语音通话")
    startTone(true)
    loadIce() // 提前加载 ICE 服务器
    SocketMgr.emit("call:seen", JSONObject().put("callId", callId))
    scheduleNoAnswer(21000, "未接来电")
  }

  internal fun onAccepted(msg: JSONObject) {
    val s = _ui.value ?: return
    if (s.role != "caller" || s.stage == "connected") return
    stopTone(); cancelNoAnswer(); update(stage = "connecting", text = "正在接通…")
    // buildPc returns the existing connection, or null when no factory exists. On null the caller
    // stays at connecting, and no timeout is re-armed here.
    val peer = buildPc() ?: return
    addLocalTrack(peer)
    // The same observer is passed to setLocalDescription, and its onSetSuccess is empty. emitSdp
    // sends right after the call and does not wait for the set to finish. Create and set failures
    // are not acted on.
    peer.createOffer(object : SdpObserver {
      override fun onCreateSuccess(desc: SessionDescription?) {
        peer.setLocalDescription(this, desc)
        emitSdp("call:offer", desc)
      }
      override fun onSetSuccess() {}
      override fun onCreateFailure(error: String?) {}
      override fun onSetFailure(error: String?) {}
    }, offerConstraints())
  }

  /**
   * Handles the callee's first offer and also restart offers from either role, since role is not
   * checked. An already connected call keeps its stage, so the timer keeps counting.
   */
  internal fun onOffer(msg: JSONObject) {
    val s = _ui.value ?: return
    val sdpMsg = msg.optJSONObject("sdp")
    // Accepts the nested {sdp:{type,sdp}} shape that emitSdp sends, or a plain string. optString
    // returns "" for a missing key, so the fallback applies only when the nested object is absent.
    val sdp = sdpMsg?.optString("sdp") ?: msg.optString("sdp")
    if (sdp.isBlank()) return
    cancelNoAnswer()
    if (s.stage != "connected") update(stage = "connecting", text = "正在接通…")
    val peer = buildPc() ?: return
    addLocalTrack(peer)
    peer.setRemoteDescription(object : SdpObserver {
      override fun onCreateSuccess(desc: SessionDescription?) {}
      override fun onSetSuccess() {
        // WebRTC observer callbacks run off the main thread, so the flag and queue are touched
        // through main.post. The answer is created right after the offer is applied.
        main.post { remoteSet = true; flushIce() }
        peer.createAnswer(object : SdpObserver {
          override fun onCreateSuccess(desc: SessionDescription?) {
            peer.setLocalDescription(this, desc)
            emitSdp("call:answer", desc)
          }
          override fun onSetSuccess() {}
          override fun onCreateFailure(error: String?) {}
          override fun onSetFailure(error: String?) {}
        }, MediaConstraints())
      }
      override fun onCreateFailure(error: String?) {}
      override fun onSetFailure(error: String?) {}
    }, SessionDescription(SessionDescription.Type.OFFER, sdp))
  }

  internal fun onAnswer(msg: JSONObject) {
    val s = _ui.value ?: return
    // A callee takes an answer only to its own offer (an ICE restart).
    if (s.role != "caller" && pc?.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return
    val sdpMsg = msg.optJSONObject("sdp")
    val sdp = sdpMsg?.optString("sdp") ?: msg.optString("sdp")
    // An answer that arrives before the connection exists is dropped, not queued.
    val peer = pc ?: return
    if (sdp.isBlank()) return
    peer.setRemoteDescription(object : SdpObserver {
      override fun onCreateSuccess(desc: SessionDescription?) {}
      override fun onSetSuccess() { main.post { remoteSet = true; flushIce() } }
      override fun onCreateFailure(error: String?) {}
      override fun onSetFailure(error: String?) {}
    }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
  }

  internal fun onIce(msg: JSONObject) {
    val ice = msg.optJSONObject("candidate") ?: return
    // A missing sdpMLineIndex becomes 0, and an empty candidate string is discarded.
    val cand = IceCandidate(ice.optString("sdpMid"), ice.optInt("sdpMLineIndex"), ice.optString("candidate"))
    if (cand.sdp.isBlank()) return
    val peer = pc
    // Candidates are queued while no connection exists or no remote description is set yet;
    // otherwise they are applied at once and any error is swallowed.
    if (peer == null || !remoteSet) pendingIce.add(cand) else runCatching { peer.addIceCandidate(cand) }
  }
  internal fun flushIce() {
    val peer = pc ?: return
    // Applies queued candidates in arrival order, then empties the queue. It runs after each
    // successful remote description.
    for (c in pendingIce) runCatching { peer.addIceCandidate(c) }
    pendingIce.clear()
  }

  internal fun onEnd(msg: JSONObject) {
    // Ignored once ended, so a server end after a local finish is not processed twice.
    if (ended) return
    // A missing reason is treated as "answered".
    val reason = msg.optString("reason").ifBlank { "answered" }
    var text = when (reason) {
      "canceled" -> "对方已取消"
      "rejected" -> "对方已拒绝"
      "busy" -> "对方忙线中"
      "no-answer" -> "对方无应答"
      "answered" -> "通话结束"
      else -> "通话结束"
    }
    // The offline flag overrides the reason text.
    if (msg.optBoolean("offline")) text = "对方不在线，已通知对方"
    val dur = msg.optInt("duration")
    // Duration is in seconds and shown as minutes and seconds. Example: 125 becomes "（02:05）", and
    // 6000 becomes "（100:00）".
    if (dur > 0) text += "（${"%02d:%02d".format(dur / 60, dur % 60)}）"
    finish(text)
  }

  // —— WebRTC 装配（音频专用，无 capturer/无 egl/无视频）—— //
  private fun ensureAudio(): Boolean {
    // cleanupMedia clears track, so the next call runs this again and builds a new source and
    // track on the factory and device module that the first call built.
    if (factory != null && track != null) return true
    // Any exception makes this return false, and callers then end the call.
    return runCatching {
      val c = ctx()
      if (factory == null) {
        // Runs only while no factory exists. The factory is never cleared in cleanupMedia, so
        // after a success it is reused for later calls.
        PeerConnectionFactory.initialize(
          PeerConnectionFactory.InitializationOptions.builder(c).setEnableInternalTracer(false).createInitializationOptions()
        )
        // 硬件回声消除/降噪的 ADM 创建失败时退回默认 ADM
        adm = runCatching {
          // If the builder with hardware effects throws, the plain builder is tried. If that also
          // throws, getOrThrow sends the error to the outer runCatching, and the method returns
          // false.
          JavaAudioDeviceModule.builder(c).setUseHardwareAcousticEchoCanceler(true).setUseHardwareNoiseSuppressor(true).createAudioDeviceModule()
        }.recoverCatching { JavaAudioDeviceModule.builder(c).createAudioDeviceModule() }.getOrThrow()
        factory = PeerConnectionFactory.builder().setAudioDeviceModule(adm).createPeerConnectionFactory()
      }
      source = factory!!.createAudioSource(MediaConstraints())
      track = factory!!.createAudioTrack("vline_audio", source).apply { setEnabled(true) }
      audioManager = c.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }.isSuccess
  }

  /**
   * Returns the existing connection, so onAccepted, onOffer and restartIce all share one peer per
   * call.
   */
  private fun buildPc(): PeerConnection? {
    if (pc != null) return pc
    val f = factory ?: return null
    val cfg = PeerConnection.RTCConfiguration(iceServers).apply {
      sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
      // 媒体端口多路复用，少一组 UDP 端口，对路由器/NAT 更友好
      bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
      // 允许直连与 TURN 中继两类候选
      iceTransportsType = PeerConnection.IceTransportsType.ALL
      // 持续收集新候选——网络变化后能用新地址重连（ICE restart 自愈的前提）
      continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
    }
    // An exception from createPeerConnection gives null, which is stored in pc, so the next call
    // to buildPc tries again.
    val peer = runCatching {
      f.createPeerConnection(cfg, object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) {
          main.post {
            // Locally gathered candidates are dropped, not queued, while no callId is known.
            val callId = _ui.value?.callId ?: return@post
            if (callId.isBlank()) return@post
            // This JSON shape is the one onIce parses on the other side.
            SocketMgr.emit("call:ice", JSONObject().put("callId", callId).put("candidate",
              JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex)))
          }
        }
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
          main.post {
            when (state) {
              // Only the first CONNECTED or COMPLETED starts the timer and the stats watcher. A
              // reconnect after a restart changes nothing here, because the stage is already
              // connected. FAILED goes through restartIce's throttle.
              PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED ->
                if (!ended && _ui.value?.stage != "connected") { connectedNow(); startWatch() }
              PeerConnection.IceConnectionState.FAILED -> restartIce("failed")
              else -> {}
            }
          }
        }
        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
      })
    }.getOrElse { null }
    pc = peer
    return peer
  }

  /**
   * Used for both the first offer and restart offers: receive audio, no video.
   */
  private fun offerConstraints(): MediaConstraints = MediaConstraints().apply {
    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
    optional.add(MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"))
  }
  /**
   * Makes addTrack run once per connection. It is set even when addTrack throws, and cleanupMedia
   * resets it.
   */
  private var tracksAdded = false
  private var audioManager: AudioManager? = null
  private fun addLocalTrack(peer: PeerConnection) {
    val t = track ?: return
    if (tracksAdded) return
    runCatching { peer.addTrack(t, listOf("vline_stream")) }
    tracksAdded = true
  }
  /**
   * Tags the SDP with the current callId. A null description is skipped.
   */
  internal fun emitSdp(ev: String, desc: SessionDescription?) {
    val s = _ui.value ?: return
    desc ?: return
    SocketMgr.emit(ev, JSONObject().put("callId", s.callId)
      .put("sdp", JSONObject().put("type", desc.type.canonicalForm()).put("sdp", desc.description)))
  }

  internal fun connectedNow() {
    cancelNoAnswer(); stopTone()
    // ensureAudio and acquireAudioFocus set the audio mode before this point, so the stored
    // speaker choice is reapplied on connect. Seconds restart at 0.
    routeAudio(_ui.value?.speaker == true)
    update(stage = "connected", text = "通话中", seconds = 0)
    // 通话计时器
    ticker?.cancel()
    // Counts about one second per loop. It stops when the stage leaves connected or the Ui becomes
    // null, and finish also cancels it.
    ticker = scope.launch {
      while (true) {
        delay(1000)
        val s = _ui.value ?: break
        if (s.stage != "connected") break
        update(seconds = s.seconds + 1)
      }
    }
  }

  // —— 断线检测 + 自愈 —— //
  internal fun startWatch() {
    // Starts once per call. cleanupMedia cancels it and sets it to null, so the next call can
    // start its own.
    if (watchJob != null) return
    watchJob = scope.launch {
      while (true) {
        delay(1000)
        val peer = pc ?: continue
        // 汇总入站 RTP 字节数，交给 onStatsTick 判断是否停滞
        peer.getStats { report ->
          var total = 0L
          for (st in report.statsMap.values) {
            if (st.type == "inbound-rtp") total += (st.members["bytesReceived"] as? Number)?.toLong() ?: 0L
          }
          main.post { onStatsTick(total) }
        }
      }
    }
  }
  internal fun onStatsTick(inB: Long) {
    val s = _ui.value ?: return
    // Ticks count only while connected with a positive total. The first such tick just sets the
    // baseline, and any growth resets the stall count.
    if (s.stage != "connected" || inB <= 0) return
    if (lastInBytes < 0) { lastInBytes = inB; return }
    if (inB > lastInBytes) { lastInBytes = inB; stallTicks = 0; return }
    stallTicks++
    // 入站字节停滞：第 2、4 个 tick 各重启一次 ICE，第 6 个 tick 起挂断
    if (stallTicks == 2 || stallTicks == 4) { update(text = "线路不稳，正在重连…"); restartIce("stall") }
    if (stallTicks >= 6) fail("网络中断，已挂断")
  }
  /** 通话中网络/线路抖动时尝试自愈（ICE restart：重收候选、换路打穿）。限频防风暴。 */
  internal fun restartIce(@Suppress("UNUSED_PARAMETER") reason: String) {
    // Needs a connection, a callId and a stage other than ended. The reason argument is not read.
    val peer = pc ?: return
    val s = _ui.value ?: return
    if (s.callId.isBlank() || s.stage == "ended") return
    val now = System.currentTimeMillis()
    if (now - lastRestartAt < 8000) return
    lastRestartAt = now
    // 通过反射调用无参 restartIce（库中可能不存在），再在现有 PC 上重新发起 offer
    runCatching { peer.javaClass.methods.firstOrNull { it.name == "restartIce" && it.parameterTypes.isEmpty() }?.invoke(peer) }
    // Either role may send this offer. The peer's onOffer answers it, and onAnswer accepts the
    // reply on the callee side only while in HAVE_LOCAL_OFFER.
    peer.createOffer(object : SdpObserver {
      override fun onCreateSuccess(desc: SessionDescription?) {
        peer.setLocalDescription(this, desc)
        emitSdp("call:offer", desc)
      }
      override fun onSetSuccess() {}
      override fun onCreateFailure(error: String?) {}
      override fun onSetFailure(error: String?) {}
    }, offerConstraints())
  }

  // —— 通话会话（前台服务 / 音频焦点 / 唤醒锁）—— //
  private var focusRequest: Any? = null
  /**
   * True only when the pre-26 request was granted, so the legacy abandon runs only in that case.
   */
  private var focusLegacy = false
  private var screenLock: PowerManager.WakeLock? = null
  private var proximityLock: PowerManager.WakeLock? = null

  private fun startCallSession() {
    // Each step catches its own errors, so a failing service start does not block the audio focus
    // or the wake locks.
    runCatching { CallService.start(ctx(), "语音通话中") }
    acquireAudioFocus()
    acquireWake()
  }

  // 以通话用途申请短时音频焦点，并切到通信模式
  private fun acquireAudioFocus() {
    runCatching {
      val am = audioManager ?: (ctx().getSystemService(Context.AUDIO_SERVICE) as AudioManager).also { audioManager = it }
      if (Build.VERSION.SDK_INT >= 26) {
        val attrs = AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
          .setAudioAttributes(attrs).setAcceptsDelayedFocusGain(false)
          .setOnAudioFocusChangeListener(focusListener).build()
        // The focus result is not checked on API 26 and later; the request is stored either way
        // for release.
        runCatching { am.requestAudioFocus(req) }
        focusRequest = req
      } else {
        @Suppress("DEPRECATION")
        focusLegacy = am.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL,
          AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
      }
      // The communication mode is set after the focus request.
      am.mode = AudioManager.MODE_IN_COMMUNICATION
    }
  }
  private val focusListener = AudioManager.OnAudioFocusChangeListener { /* 通话中焦点变化不处理 */ }
  private fun releaseAudioFocus() {
    runCatching {
      val am = audioManager ?: return@runCatching
      if (Build.VERSION.SDK_INT >= 26) {
        (focusRequest as? AudioFocusRequest)?.let { am.abandonAudioFocusRequest(it) }
      } else if (focusLegacy) {
        @Suppress("DEPRECATION") am.abandonAudioFocus(focusListener)
      }
      focusRequest = null; focusLegacy = false
    }
    // 音频模式复位由 cleanupMedia 处理；这里只放弃焦点。
  }

  // 通话期间点亮屏幕（最长 2 小时）并由距离传感器贴耳熄屏；锁在 releaseWake 中释放。
  @Suppress("DEPRECATION")
  private fun acquireWake() {
    runCatching {
      val pm = ctx().getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return@runCatching
      // Each lock is created once per call and is not reference-counted, so the single release in
      // releaseWake frees it. The proximity lock has no timeout.
      if (screenLock == null) {
        screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
          "vline:call_screen").apply { setReferenceCounted(false); acquire(2 * 60 * 60 * 1000L) }
      }
      if (proximityLock == null) {
        proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "vline:call_prox").apply { setReferenceCounted(false); acquire() }
      }
    }
  }
  private fun releaseWake() {
    runCatching { proximityLock?.let { if (it.isHeld) it.release() } }; proximityLock = null
    runCatching { screenLock?.let { if (it.isHeld) it.release() } }; screenLock = null
  }

  /**
   * Unlike finish, this also tells the peer with call:hangup when a callId is known.
   */
  internal fun fail(text: String) {
    val s = _ui.value
    if (s?.callId?.isNotBlank() == true) SocketMgr.emit("call:hangup", JSONObject().put("callId", s.callId))
    finish(text)
  }

  /**
   * Only the first call takes effect. Media is disposed before the Ui switches to ended, and the
   * elapsed seconds are kept for display.
   */
  internal fun finish(text: String) {
    if (ended) return
    ended = true
    minimized = false
    cancelInviteRetry(); cancelNoAnswer(); stopTone(); ticker?.cancel(); ticker = null
    cleanupMedia()
    val prev = _ui.value
    _ui.value = (prev ?: Ui()).copy(stage = "ended", text = text, seconds = prev?.seconds ?: 0)
    // 1.6s 后关闭（让用户看到结束提示）
    main.postDelayed({ if (_ui.value?.stage == "ended") _ui.value = null }, 1600)
  }

  // —— 媒体回收：pc/track/source 各自 dispose。
  private fun cleanupMedia() {
    // The connection is closed before it is disposed. The factory and device module are kept, so
    // ensureAudio rebuilds only the source and track next time.
    runCatching { pc?.close() }
    runCatching { pc?.dispose() }
    pc = null; runCatching { track?.dispose() }; track = null; runCatching { source?.dispose() }; source = null
    pendingIce.clear(); remoteSet = false; tracksAdded = false
    watchJob?.cancel(); watchJob = null; lastInBytes = -1; stallTicks = 0
    releaseWake(); releaseAudioFocus()
    runCatching { CallService.stop(ctx()) }
    // Turns the speakerphone off and sets MODE_NORMAL, undoing what routeAudio and
    // acquireAudioFocus set.
    runCatching { audioManager?.isSpeakerphoneOn = false; audioManager?.mode = AudioManager.MODE_NORMAL }
    // PeerConnectionFactory 不在此释放。
  }

  /**
   * A null argument keeps the old field. With no Ui the call does nothing, so late callbacks after
   * a clear change nothing.
   */
  internal fun update(stage: String? = null, text: String? = null, seconds: Int? = null) {
    val prev = _ui.value ?: return
    _ui.value = prev.copy(
      stage = stage ?: prev.stage,
      text = text ?: prev.text,
      seconds = seconds ?: prev.seconds,
    )
  }

  /**
   * Runs asynchronously. A failed or null fetch leaves the previous list in place. It is called
   * from beginOutgoing, onIncoming and accept.
   */
  private fun loadIce() {
    scope.launch {
      iceServers = runCatching { Api.iceServers() }.getOrNull() ?: return@launch
    }
  }

  private fun routeAudio(speaker: Boolean) {
    // VOICE_COMMUNICATION 统一走 mode=MODE_IN_COMMUNICATION；免提靠 setSpeakerphoneOn
    runCatching {
      val am = audioManager ?: (ctx().getSystemService(Context.AUDIO_SERVICE) as AudioManager).also { audioManager = it }
      am.mode = AudioManager.MODE_IN_COMMUNICATION
      @Suppress("DEPRECATION") am.isSpeakerphoneOn = speaker
    }
  }

  // —— 提示音：收信用系统响铃+振动，呼出走 ToneGenerator 播一段轻柔回铃 —— //
  private var ringtone: Ringtone? = null
  private var vibrator: Vibrator? = null
  private var toneGen: ToneGenerator? = null
  private var ringbackTask: Runnable? = null
  /**
   * Any earlier tone is stopped first. Outgoing: a 1 s tone at volume 45 on the music stream,
   * repeated every 4 s on the main handler until stopTone removes the task.
   */
  private fun startTone(incoming: Boolean) {
    stopTone()
    if (!incoming) {
      runCatching {
        val gen = ToneGenerator(AudioManager.STREAM_MUSIC, 45)
        toneGen = gen
        // 循环播放回铃音
        val task = object : Runnable {
          override fun run() {
            runCatching { gen.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1000) }
            main.postDelayed(this, 4000)
          }
        }
        ringbackTask = task
        main.post(task)
      }
      return
    }
    runCatching {
      val c = ctx()
      // 系统默认来电铃声
      val r = RingtoneManager.getRingtone(c, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
      r.audioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
      r.play()
      ringtone = r
      vibrator = c.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
      // Timings alternate off and on: 0 off, 600 on, 400 off, 600 on, 1200 off. Repeat index 0
      // loops the whole 2.8 s cycle until cancel.
      val pattern = longArrayOf(0, 600, 400, 600, 1200)
      if (Build.VERSION.SDK_INT >= 26) vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
      else { @Suppress("DEPRECATION") vibrator?.vibrate(pattern, 0) }
    }
  }
  /**
   * Each step catches its own errors, so one failure does not skip the rest. With nothing playing,
   * every step acts on null and does nothing.
   */
  private fun stopTone() {
    runCatching { ringbackTask?.let { main.removeCallbacks(it) } }; ringbackTask = null
    runCatching { toneGen?.stopTone() }
    runCatching { toneGen?.release() }; toneGen = null
    runCatching { ringtone?.stop() }; ringtone = null
    runCatching { vibrator?.cancel() }; vibrator = null
  }
}

/**
 * True only when the permission is currently granted.
 */
internal fun hasPermission(ctx: Context, perm: String): Boolean =
  ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED
