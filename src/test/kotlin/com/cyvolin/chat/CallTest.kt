/*
 * Drives the app through voice calls against a test server, with a Peer acting as the other
 * account over its own Socket.IO connection. Each case launches the app inside session, places or
 * answers calls by clicking on-screen labels, and sends the peer's signaling by hand using the
 * sdp, ice and id builders. until advances the main looper while it waits, so call timers run on
 * simulated time. setUp resets SocketMgr and CallCenter so that no call carries over from one case
 * to the next.
 */
package com.cyvolin.chat

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.Context
import android.media.AudioManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager
import org.webrtc.PeerConnection

/** The other side of a call: a plain Socket.IO client logged in as a second account. */
class Peer(user: TestServer.User) : AutoCloseable {
    /**
     * Filled on socket callback threads and read by the test thread, so every access locks on the
     * list itself.
     */
    val events = ArrayList<Pair<String, JSONObject>>()
    /**
     * With reconnection off, a dropped socket stays down rather than coming back on its own.
     */
    private val s: Socket = IO.socket(TestServer.url, IO.Options().apply { auth = mapOf("token" to user.token); reconnection = false })

    init {
        // Each listed event is stored with its first argument, or an empty object when that is not
        // a JSONObject; a trailing Ack is answered, so server calls that expect a reply get one.
        for (ev in listOf("call:incoming", "call:accepted", "call:offer", "call:answer", "call:ice", "call:end", "call:missed-notice"))
            s.on(ev) { a ->
                synchronized(events) { events.add(ev to (a.firstOrNull() as? JSONObject ?: JSONObject())) }
                (a.lastOrNull() as? Ack)?.call()
            }
        // The constructor blocks for up to 10 s until the connect event fires, and otherwise
        // throws.
        val up = LinkedBlockingQueue<Boolean>()
        s.once(Socket.EVENT_CONNECT) { up.add(true) }
        s.connect()
        check(up.poll(10, TimeUnit.SECONDS) == true) { "peer socket did not connect" }
    }

    /** Emits with an ack and returns the server's reply. */
    fun emit(ev: String, p: JSONObject): JSONObject {
        // The ack callback runs on the socket's thread, so the reply is handed over through a
        // queue; after 10 s with no ack the call throws.
        val q = LinkedBlockingQueue<JSONObject>()
        s.emit(ev, arrayOf<Any>(p), Ack { a -> q.add(a.firstOrNull() as? JSONObject ?: JSONObject()) })
        return q.poll(10, TimeUnit.SECONDS) ?: error("no ack for $ev")
    }

    /**
     * Removes and returns the oldest stored event with that name, so repeated events are consumed
     * in arrival order; null when none has arrived yet.
     */
    fun take(ev: String): JSONObject? = synchronized(events) {
        val i = events.indexOfFirst { it.first == ev }
        if (i < 0) null else events.removeAt(i).second
    }

    /**
     * off() drops every listener before disconnecting, so nothing more is recorded.
     */
    override fun close() { s.off(); s.disconnect() }
}

@RunWith(AndroidJUnit4::class)
class CallTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() {
        SocketMgr.disconnect()
        // A call left by a failed case (its timers went with the looper's reset) must not make a rerun
        // ignore the next incoming call.
        CallCenter.finish(""); CallCenter._ui.value = null
        // Granting the microphone permission lets the call code start without a permission prompt.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /** Waits while the main looper's clock moves on (call timers and delayed posts run on it). */
    private fun until(cond: () -> Boolean) = rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); cond() }
    /**
     * Waits until some node contains s as a substring.
     */
    private fun text(s: String) = until { rule.onAllNodes(hasText(s, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * text matches substrings but onNodeWithText here matches the whole text, so s must be a
     * node's full text.
     */
    private fun click(s: String) { text(s); rule.onNodeWithText(s).performClick() }
    private fun Peer.await(ev: String): JSONObject { var r: JSONObject? = null; until { r = take(ev); r != null }; return r!! }

    /**
     * Waits for the "消息" tab and a live socket before body runs, then for the call UI to clear, so
     * the next step starts with no call open.
     */
    private fun session(u: TestServer.User, body: () -> Unit) = TestServer.launch(u).use {
        text("消息")
        until { SocketMgr.connectedNow() }
        body()
        until { CallCenter.ui.value == null }
    }

    /**
     * Minimal one-track audio SDP; setup is actpass in an offer and active in an answer, as an
     * offerer and an answerer use it.
     */
    private fun sdp(type: String) = JSONObject().put("type", type).put("sdp",
        "v=0\r\no=- 7 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\n" +
            "a=ice-ufrag:peer\r\na=ice-pwd:peerpeerpeerpeerpeerpe\r\na=setup:${if (type == "offer") "actpass" else "active"}\r\n" +
            "a=mid:0\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n")
    /**
     * A loopback host candidate for mid "0", index 0, matching the single media line that sdp
     * builds.
     */
    private fun ice(callId: String) = JSONObject().put("callId", callId).put("candidate",
        JSONObject().put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0))
    private fun id(callId: String) = JSONObject().put("callId", callId)
    /** [peer] calls [a], who answers with a click; returns the call's id. */
    private fun Peer.answered(a: TestServer.User): String {
        // Waits for the invitation text before clicking 📞, and for call:accepted before returning.
        val callId = emit("call:invite", JSONObject().put("to", a.id)).getString("callId")
        text("邀请你语音通话")
        click("📞")
        await("call:accepted")
        return callId
    }

    @Test fun outgoingCallConnectsMuteSpeakerMinimizeHangup() {
        val a = TestServer.newUser("ca"); val b = TestServer.newUser("cb")
        // b's message gives a a conversation with b, whose name is then clicked to open the chat.
        TestServer.post("/message/send", JSONObject().put("chat_type", 1).put("to_id", a.id).put("msg_type", 1).put("content", "打给我"), b.token)
        Peer(b).use { peer -> session(a) {
            click(b.username)   // the conversation, then the 1:1 chat's "+" panel
            until { rule.onAllNodesWithContentDescription("更多功能").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("更多功能").performClick()
            click("语音通话")
            text("正在呼叫…")
            val inc = peer.await("call:incoming")
            assertEquals(a.id, inc.getJSONObject("from").getLong("id"))
            val callId = inc.getString("callId")
            // The peer accepts; 200 is the server's success code in its ack.
            assertEquals(200, peer.emit("call:accept", id(callId)).getInt("code"))
            val offer = peer.await("call:offer").getJSONObject("sdp")
            assertEquals("offer", offer.getString("type"))
            // The SDP itself is the failure message, so a mismatch shows the whole offer.
            assertTrue(offer.getString("sdp"), offer.getString("sdp").contains("a=msid:vline_stream vline_audio"))
            assertTrue(peer.await("call:ice").getJSONObject("candidate").getString("candidate").contains("typ host"))
            text("正在接通…")
            // Answer and candidate together move the UI from "正在接通…" to "通话中"; the timer reaching
            // 00:02 shows simulated time is ticking.
            peer.emit("call:answer", id(callId).put("sdp", sdp("answer")))
            peer.emit("call:ice", ice(callId))
            text("通话中")
            text("00:02")
            // The foreground service with its notification, and the call's wake lock.
            val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService
            // The started intent is replayed into a built service so its foreground notification
            // can be read.
            val svc = Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1).get()
            assertEquals("语音通话中", shadowOf(svc).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

            click("🎙"); text("已静音")
            click("🔊")
            val am = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Both the call state and AudioManager must report the speaker on.
            until { CallCenter.ui.value?.speaker == true && am.isSpeakerphoneOn }

            // Minimizing hides the call screen, so "已静音" must be gone until it is expanded again.
            click("缩小"); text("放大")
            rule.onNodeWithText("已静音").assertDoesNotExist()
            click("放大"); text("已静音")

            click("📵")
            text("通话结束")
            // Hanging up must release the wake lock that was held while the call was live.
            assertTrue(!ShadowPowerManager.getLatestWakeLock().isHeld)
            val end = peer.await("call:end")
            assertEquals("answered", end.getString("reason"))
            assertTrue(end.has("duration"))
            // The call record in the chat (its bubble is the chat screen's Bubble).
            val last = TestServer.get("/message/history?peer_id=${a.id}&limit=5", b.token).getJSONArray("data").let { it.getJSONObject(it.length() - 1) }
            // A call record has msg_type 9, and its content is JSON whose s field gives the
            // outcome.
            assertEquals(9, last.getInt("msg_type"))
            assertEquals("answered", JSONObject(last.getString("content")).getString("s"))
            text("📞 通话时长")   // and shows in the caller's open chat
        } }
    }

    @Test fun incomingCallAcceptedThenRejectedByClicks() {
        val a = TestServer.newUser("ca"); val b = TestServer.newUser("cb")
        Peer(b).use { peer -> session(a) {
            // callId is a var because the same name is reused for the second invite below.
            var callId = peer.answered(a)
            peer.emit("call:offer", id(callId).put("sdp", sdp("offer")))
            peer.emit("call:ice", ice(callId))
            // The app must answer the peer's offer with an SDP of type answer.
            assertEquals("answer", peer.await("call:answer").getJSONObject("sdp").getString("type"))
            peer.await("call:ice")
            text("通话中")
            // An ICE restart on this side (the engine reports FAILED): the caller's answer completes it.
            CallCenter.restartIce("failed")
            assertEquals("offer", peer.await("call:offer").getJSONObject("sdp").getString("type"))
            // The peer's answer is sent only once the app holds its restart offer, so the answer
            // applies to that offer and the state returns to STABLE.
            until { CallCenter.pc?.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER }
            peer.emit("call:answer", id(callId).put("sdp", sdp("answer")))
            until { CallCenter.pc?.signalingState() == PeerConnection.SignalingState.STABLE }
            peer.emit("call:hangup", id(callId))
            text("通话结束")
            // The first call must be fully cleared before the second invite, or the new call would
            // meet a busy state.
            until { CallCenter.ui.value == null }

            callId = peer.emit("call:invite", JSONObject().put("to", a.id)).getString("callId")
            text("邀请你语音通话")
            // ✕ on the incoming screen rejects the call; the peer sees reason "rejected" for that
            // same callId.
            click("✕")
            val end = peer.await("call:end")
            assertEquals(callId, end.getString("callId"))
            assertEquals("rejected", end.getString("reason"))
            text("已拒绝")
        } }
    }

    @Test fun acceptedCallWithoutOfferEndsOnBothSides() {
        val a = TestServer.newUser("ca"); val b = TestServer.newUser("cb")
        Peer(b).use { peer -> session(a) {
            val callId = peer.answered(a)
            // No offer comes: 20 s after the accept the call ends here, and the caller is told.
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
            text("通话已结束")
            // The caller also gets call:end for the call that timed out.
            assertEquals(callId, peer.await("call:end").getString("callId"))
        } }
    }

    @Test fun rejectedCanceledBusyAndMissed() {
        val a = TestServer.newUser("ca"); val b = TestServer.newUser("cb"); val c = TestServer.newUser("cc")
        Peer(b).use { peer -> Peer(c).use { third -> session(a) {
            // The callee rejects.
            CallCenter.start(b.id, "Bob")
            // The private factory field is read by reflection so two calls can be checked for
            // sharing one engine.
            val factory = CallCenter::class.java.getDeclaredField("factory").apply { isAccessible = true }
            val first = factory.get(CallCenter)
            // The peer takes the callId from the incoming event and rejects it, which shows
            // "对方已拒绝".
            peer.emit("call:reject", id(peer.await("call:incoming").getString("callId")))
            text("对方已拒绝")
            until { CallCenter.ui.value == null }

            // The caller cancels while ringing: the callee gets "canceled" and a missed call.
            CallCenter.start(b.id, "Bob")
            assertSame(first, factory.get(CallCenter))   // the next call builds no new engine
            peer.await("call:incoming")
            // "取消" appears while the outgoing call is still ringing, before 📵 cancels it.
            text("取消")
            click("📵")
            assertEquals("canceled", peer.await("call:end").getString("reason"))
            // After a cancel, the callee also gets a missed-call notice naming the caller.
            assertEquals(a.id, peer.await("call:missed-notice").getJSONObject("from").getLong("id"))
            until { CallCenter.ui.value == null }

            // The callee is in another call.
            val other = third.emit("call:invite", JSONObject().put("to", b.id)).getString("callId")
            peer.await("call:incoming")
            CallCenter.start(b.id, "Bob")
            text("对方忙线中")
            until { CallCenter.ui.value == null }
            // c's call is cancelled and its end awaited, so no event from it is left in b's list
            // for later steps.
            third.emit("call:cancel", id(other))
            peer.await("call:end")

            // An incoming call the caller cancels shows as missed in the app.
            val callId = peer.emit("call:invite", JSONObject().put("to", a.id)).getString("callId")
            text("邀请你语音通话")
            peer.emit("call:cancel", id(callId))
            text("对方已取消")
            text("的来电未接听")
        } } }
    }
}
