/*
 * Sends media through the chat's 更多功能 panel (images, video, voice and red packets) and checks the
 * recipient's history and the wallets over HTTP. Each test opens a private or group chat by
 * writing a session into preferences and launching with the push extra. Pickers started for a
 * result are answered through Robolectric's activity shadow with a file Uri. A recorder shadow,
 * registered only for the voice test, writes real bytes. The resend test swaps Api's private HOST
 * to an unreachable name and back.
 */
package com.cyvolin.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast

/** Robolectric's MediaRecorder writes nothing; this one leaves a few bytes in the output file, as a device would. */
@Implements(MediaRecorder::class)
class WritingMediaRecorder : ShadowMediaRecorder() {
    /**
     * Writes 2048 bytes to outputPath right after the shadow's start, so the recording file is not
     * empty when the app sends it.
     */
    @Implementation override fun start() { super.start(); File(outputPath).writeBytes(ByteArray(2048) { it.toByte() }) }
}

@RunWith(AndroidJUnit4::class)
class MediaTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so it is read from ApplicationProvider on each use.
     */
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()

    private fun history(u: TestServer.User, ct: Int, peer: Long): List<JSONObject> {
        // Reads up to 200 messages of the chat with peer, as u sees it. Tests poll b's view for a
        // given msg_type to know that a's send reached the server.
        val a = TestServer.get("/message/history?chat_type=$ct&peer_id=$peer&limit=200", u.token).getJSONArray("data")
        return (0 until a.length()).map { a.getJSONObject(it) }
    }
    /**
     * Balance as a double; the red-packet tests compare it with a 0.001 tolerance.
     */
    private fun balance(u: TestServer.User) = TestServer.get("/wallet", u.token).getJSONObject("data").getDouble("balance")
    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(15_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(m: SemanticsMatcher) = rule.waitUntil(15_000) { rule.onAllNodes(m).fetchSemanticsNodes().isEmpty() }

    /** Logged in as [me] with the chat with [peer] open (through the push extra, as ChatTest does). */
    private fun openChat(me: TestServer.User, ct: Int, peer: Long, title: String): ActivityScenario<MainActivity> {
        TestServer.url
        // Clears any earlier session and commits the new token and uid before launch, so the
        // activity starts logged in as me.
        ctx.getSharedPreferences("vline", 0).edit().clear().putString("token", me.token).putLong("uid", me.id).commit()
        val extra = JSONObject().put("peer_id", peer).put("chat_type", ct).toString()
        val sc = ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra(Push.EXTRA, extra))
        waitFor(hasText(title))
        return sc
    }

    /** "+" → [item], then the system picker (started for a result) hands back [file]. */
    private fun pick(sc: ActivityScenario<MainActivity>, item: String, file: File) {
        // Grants the permissions that mediaPerms() lists before the panel item is tapped.
        shadowOf(ctx).grantPermissions(*mediaPerms())
        rule.onNodeWithContentDescription("更多功能").performClick()
        rule.onNodeWithText(item).performClick()
        sc.onActivity { a ->
            val s = shadowOf(a)
            // Answers the started picker with RESULT_OK and the file's Uri, as a gallery app
            // would.
            s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    private fun pngFile() = File(ctx.cacheDir, "pick.png").apply {
        // An 8×8 PNG written to a fixed cache name and overwritten on each call.
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun imageIsSentThenViewedAndSaved() {
        val a = TestServer.newUser(); val b = TestServer.newUser()
        val png = pngFile()
        // b sends a a message first, so the chat already holds a message from b when a opens it.
        TestServer.post("/message/send", JSONObject().put("chat_type", 1).put("to_id", a.id).put("msg_type", 1).put("content", "hi"), b.token)
        openChat(a, 1, b.id, b.username).use { sc ->
            pick(sc, "图片", png)
            // Waits for a message of type 2 in b's history, the type this test expects for the
            // picked PNG.
            rule.waitUntil(15_000) { history(b, 1, a.id).any { it.getInt("msg_type") == 2 } }
            waitGone(hasText("发送中"))
            rule.onNodeWithContentDescription("图片").performClick()
            rule.onNodeWithText("保存").performClick()
            // Idles the main looper on each poll, so the save's toast is posted before it is read.
            rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "已保存到相册" }
        }
    }

    @Test fun imageWhoseUploadFailedIsUploadedOnResend() {
        val a = TestServer.newUser(); val b = TestServer.newUser()
        val png = pngFile()
        TestServer.post("/message/send", JSONObject().put("chat_type", 1).put("to_id", a.id).put("msg_type", 1).put("content", "hi"), b.token)
        openChat(a, 1, b.id, b.username).use { sc ->
            // The server is unreachable for the upload: after the host election the app's second host
            // (an .example name that never resolves) is put in place; a failing request rotates on to the next.
            val host = Api::class.java.getDeclaredField("HOST").apply { isAccessible = true }
            rule.waitUntil(15_000) { Api.isHostReady() }
            val server = host.get(null)
            host.set(null, "https://host1.example")
            pick(sc, "图片", png)
            // The upload fails against the unreachable host, and the bubble is marked 发送失败.
            waitFor(hasContentDescription("发送失败"))
            // Puts the real server back before the resend.
            host.set(null, server)
            rule.onNodeWithContentDescription("图片").performClick()   // tapping a failed message resends it
            rule.waitUntil(15_000) { history(b, 1, a.id).any { it.getInt("msg_type") == 2 } }
            val url = history(b, 1, a.id).first { it.getInt("msg_type") == 2 }.getString("content")
            // Downloads the sent content URL and compares its size with the PNG's, so the resend
            // uploaded the whole file.
            assertEquals(png.length().toInt(), Api.client.newCall(okhttp3.Request.Builder().url(url).build()).execute().use { it.body!!.bytes().size })
        }
    }

    @Test fun videoIsSentAndPlays() {
        val a = TestServer.newUser(); val b = TestServer.newUser()
        // 4096 bytes cycling through 0..250; only the length is checked after upload.
        val mp4 = File(ctx.cacheDir, "pick.mp4").apply { writeBytes(ByteArray(4096) { (it % 251).toByte() }) }
        TestServer.post("/message/send", JSONObject().put("chat_type", 1).put("to_id", a.id).put("msg_type", 1).put("content", "hi"), b.token)
        openChat(a, 1, b.id, b.username).use { sc ->
            pick(sc, "视频", mp4)
            rule.waitUntil(15_000) { history(b, 1, a.id).any { it.getInt("msg_type") == 4 } }
            val url = history(b, 1, a.id).first { it.getInt("msg_type") == 4 }.getString("content")
            // The content URL of the type-4 message serves back all 4096 bytes.
            assertEquals(4096, Api.client.newCall(okhttp3.Request.Builder().url(url).build()).execute().use { it.body!!.bytes().size })
            waitGone(hasText("发送中"))
            // Tapping the bubble labelled with ▶ 视频 opens the player, found by its 视频播放
            // description.
            rule.onNodeWithText("▶ 视频", substring = true).performClick()
            waitFor(hasContentDescription("视频播放"))
            rule.onNodeWithText("关闭").performClick()
            waitGone(hasContentDescription("视频播放"))
        }
    }

    /**
     * Only this test installs WritingMediaRecorder.
     */
    @Config(shadows = [WritingMediaRecorder::class])
    @Test fun voiceIsRecordedSentAndPlayed() {
        val a = TestServer.newUser(); val b = TestServer.newUser()
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every media file reports a 60 s duration and no preparation delay, so playback is still
        // running when the pause is tapped.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        TestServer.post("/message/send", JSONObject().put("chat_type", 1).put("to_id", a.id).put("msg_type", 1).put("content", "hi"), b.token)
        openChat(a, 1, b.id, b.username).use {
            rule.onNodeWithContentDescription("语音").performClick()
            waitFor(hasText("录音中", substring = true))
            // Records for 1.1 s, so the voice message is at least one second long.
            Thread.sleep(1100)
            rule.onNodeWithText("发送语音").performClick()
            rule.waitUntil(15_000) { history(b, 1, a.id).any { it.getInt("msg_type") == 7 } }
            // The caption holds the length in seconds; for example, 1 is shown on the bubble as 🔊
            // 1″.
            val sec = history(b, 1, a.id).first { it.getInt("msg_type") == 7 }.getString("caption")
            assert(sec.toInt() >= 1)
            waitGone(hasText("发送中"))
            // Tap plays (downloaded first), a second tap pauses.
            rule.onNodeWithText("🔊 $sec″").performClick()
            waitFor(hasText("❚❚ $sec″"))
            rule.onNodeWithText("❚❚ $sec″").performClick()
            waitFor(hasText("🔊 $sec″"))
        }
    }

    /**
     * Finds the editable field whose text contains label and replaces its content.
     */
    private fun fill(label: String, v: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(v)

    @Test fun groupRedPacketIsSentAndGrabbedByBoth() {
        val a = TestServer.newUser(); val b = TestServer.newUser()
        val name = "红包群" + a.id
        val gid = TestServer.post("/group/create", JSONObject().put("name", name).put("user_ids", JSONArray(listOf(b.id))), a.token)
            .getJSONObject("data").getLong("id")
        openChat(a, 2, gid, name).use {
            rule.onNodeWithContentDescription("更多功能").performClick()
            rule.onNodeWithText("红包").performClick()
            // 10 coins in 2 shares, paid with password 123456.
            fill("红包金额（金币）", "10"); fill("红包个数", "2"); fill("祝福语", "大家好"); fill("支付密码", "123456")
            rule.onNodeWithText("塞钱进红包").performClick()
            waitFor(hasText("群红包 · 共2个"))
            // 1000 - 10 = 990 once the packet is paid.
            assertEquals(990.0, balance(a), 0.001)
            // The other member grabs over HTTP, then the sender taps the bubble for the rest.
            val pid = JSONObject(history(b, 2, gid).first { it.getInt("msg_type") == 6 }.getString("content")).getLong("pid")
            // pid came from the JSON content of b's type-6 message. b's share, got, is added to
            // b's 1000.
            val got = TestServer.post("/redpacket/grab", JSONObject().put("pid", pid), b.token).getJSONObject("data").getDouble("amount")
            assertEquals(1000.0 + got, balance(b), 0.001)
            rule.onNodeWithText("大家好").performClick()
            waitFor(hasText("已存入金币余额"))
            // The sender takes the remaining 10 - got, so 990 + 10 - got = 1000 - got. For
            // example, got 3.2 leaves a at 996.8.
            assertEquals(1000.0 - got, balance(a), 0.001)
        }
    }

    @Test fun redPacketShowsWrongPasswordAndShortBalance() {
        val a = TestServer.newUser(); val b = TestServer.newUser()
        TestServer.post("/message/send", JSONObject().put("chat_type", 1).put("to_id", a.id).put("msg_type", 1).put("content", "hi"), b.token)
        openChat(a, 1, b.id, b.username).use {
            rule.onNodeWithContentDescription("更多功能").performClick()
            rule.onNodeWithText("红包").performClick()
            fill("红包金额（金币）", "5"); fill("支付密码", "654321")
            rule.onNodeWithText("塞钱进红包").performClick()
            waitFor(hasText("支付密码不正确"))
            // 1000.01 is one cent over the 1000 balance, this time with the correct password.
            fill("红包金额（金币）", "1000.01"); fill("支付密码", "123456")
            rule.onNodeWithText("塞钱进红包").performClick()
            waitFor(hasText("余额不足，当前余额 1000.00 金币"))
            // Neither failed attempt charged anything.
            assertEquals(1000.0, balance(a), 0.001)
        }
    }
}
