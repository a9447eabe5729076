/*
 * Fetches ICE servers from the backend and turns the reply into a server list. When a peer
 * connection already exists, it also applies the new list to that connection. iceServersOf always
 * returns at least one server, because it falls back to public STUN.
 */
package com.cyvolin.chat

import com.cyvolin.chat.CallCenter.iceServers
import com.cyvolin.chat.CallCenter.pc
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.PeerConnection

// 拉取后端 ICE 并写入 CallCenter.iceServers。
internal suspend fun loadIce() {
  // Any exception or a null reply returns early and leaves iceServers unchanged.
  val j = try { Api.ice() } catch (_: Throwable) { null } ?: return
  iceServers = iceServersOf(j)
  // runCatching drops any setConfiguration error. The rebuilt config keeps unified plan, max
  // bundle and all transport types.
  pc?.let { p -> runCatching { val cfg = PeerConnection.RTCConfiguration(iceServers)
    cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN; cfg.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
    cfg.iceTransportsType = PeerConnection.IceTransportsType.ALL; p.setConfiguration(cfg) } }
}

/** The data.iceServers of an /api/call/ice reply, or a public STUN server when it lists no usable entry. */
internal fun iceServersOf(j: JSONObject): List<PeerConnection.IceServer> {
  val arr = j.optJSONObject("data")?.optJSONArray("iceServers") ?: JSONArray()
  val out = ArrayList<PeerConnection.IceServer>()
  for (i in 0 until arr.length()) {
    val o = arr.optJSONObject(i) ?: continue
    val urls = ArrayList<String>()
    val pa = o.optJSONArray("urls")
    // A urls array is used when present, otherwise a non-blank url string; for example
    // {"url":"turn:x"} yields one URL.
    if (pa != null) for (k in 0 until pa.length()) urls.add(pa.optString(k)) else if (o.optString("url").isNotBlank()) urls.add(o.optString("url"))
    if (urls.isEmpty()) continue
    val b = PeerConnection.IceServer.builder(urls)
    if (o.optString("username").isNotBlank()) b.setUsername(o.optString("username"))
    if (o.optString("credential").isNotBlank()) b.setPassword(o.optString("credential"))
    out.add(b.createIceServer())
  }
  // Reached when the list was missing or every entry was skipped.
  if (out.isEmpty()) out.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
  return out
}
