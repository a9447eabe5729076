/*
 * Covers the Me tab and its pages: profile, QR code, wallet, red-packet records, check-in,
 * lottery, logout and display settings. Each test uses a fresh server user. Tests launch through
 * TestServer.launch, tap 我 and wait for the account header. Results are then confirmed on screen,
 * through toasts read from ShadowToast, and again over HTTP. Both classes first give the IO
 * dispatcher's threads Loopers, because pages toast from those threads. One test rewrites Api's
 * private HOST to route through a local delaying proxy and restores it in finally. Another draws
 * the window into a bitmap to read theme colours.
 */
package com.cyvolin.chat

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Under the compose test rule a screen's coroutine resumes unconfined on the IO thread that ended its
 * call (on a device: the main thread), and the pages toast there: give the IO threads a Looper.
 */
private fun giveIoThreadsLoopers() = runBlocking {
    // Starts 100 IO tasks at once. The 50 ms sleep keeps each thread busy, so the tasks spread
    // over many pool threads, and each thread without a Looper prepares one. The trailing Unit
    // makes the function return Unit, so it can serve as a JUnit @Before method.
    List(100) { async(Dispatchers.IO) { if (Looper.myLooper() == null) Looper.prepare(); Thread.sleep(50) } }.awaitAll(); Unit
}

// A phone-sized screen, so the Me pages (not scrolling) fit as on a device.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class MeTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun ioLoopers() = giveIoThreadsLoopers()

    /**
     * Resets the saved theme and font scale, which the dark-mode test changes, so the following
     * tests start light at scale 1.
     */
    @After fun lightTheme() { UI.saveDark(false); UI.saveFont(1f) }

    private fun waitText(s: String, sub: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(s, substring = sub)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Scrolls the node into view first where it can. runCatching swallows the failure when the
     * node is not in a scrollable container, and the click still runs.
     */
    private fun click(s: String) = rule.onNodeWithText(s).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Unlike the group tests, this does not idle the main looper; it only polls the latest toast
     * text.
     */
    private fun toast(s: String) = rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == s }

    /** Launches logged in as [u] and opens the Me tab. */
    private fun openMe(u: TestServer.User): ActivityScenario<MainActivity> =
        TestServer.launch(u).also { rule.onNodeWithText("我").performClick(); waitText("账号 ${u.username}    ID：${u.id}") }
    private fun profile(u: TestServer.User) = TestServer.get("/user/profile", u.token).getJSONObject("data")
    /**
     * Sends to a 5-coin, single-share private packet (chat_type 1) with pay password 123456. The
     * wallet and records tests look for its traces.
     */
    private fun sendRp(from: TestServer.User, to: TestServer.User) = TestServer.post("/redpacket/send", JSONObject()
        .put("chat_type", 1).put("to_id", to.id).put("amount", 5).put("count", 1).put("blessing", "测试红包").put("pay_pwd", "123456"), from.token)

    @Test fun avatarFromPickedImage() {
        val u = TestServer.newUser()
        val f = File.createTempFile("pick", ".jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3)) }
        openMe(u).use { sc ->
            click("个人资料（昵称/头像/签名/密码）")
            click("点击更换头像")
            // Lets the tap start the picker, so nextStartedActivityForResult below finds its
            // intent.
            rule.waitForIdle()
            sc.onActivity { a ->
                val sa = shadowOf(a)
                // Answers the picker as a gallery would, with RESULT_OK and the temp file's Uri.
                sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
            }
            toast("头像已更新")
            assertTrue(profile(u).getString("avatar").contains("/u/"))
        }
    }

    @Test fun myQrSavesToGalleryAndIdCopies() {
        val u = TestServer.newUser()
        openMe(u).use {
            click("个人资料（昵称/头像/签名/密码）")
            click("复制")
            val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)
            // The 复制 button put the numeric id on the clipboard.
            assertEquals("${u.id}", cm!!.primaryClip!!.getItemAt(0).text.toString())
            click("我的二维码")
            click("保存到相册")
            val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
            // ShadowContentResolver records each insert. The save counts as done once an insert
            // targets external images with display name miliao_qr_<id>.png.
            rule.waitUntil(15_000) { shadowOf(resolver).insertStatements.any { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI &&
                it.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME) == "miliao_qr_${u.id}.png" } }
        }
    }

    @Test fun walletShowsBalanceAndRedPacketLog() {
        val a = TestServer.newUser(); val b = TestServer.newUser()
        assertEquals(200, sendRp(a, b).getInt("code"))
        openMe(a).use {
            click("我的金币")
            // Users start with 1000 coins in these tests, so after sendRp the wallet shows 1000 -
            // 5 = 995.
            waitText("995")
            rule.onNodeWithText("发红包 · ", substring = true).assertExists()
            rule.onNodeWithText("-5").assertExists()
        }
    }

    @Test fun redPacketRecordsListSentPacket() {
        val a = TestServer.newUser(); val b = TestServer.newUser()
        sendRp(a, b)
        openMe(a).use {
            click("红包记录")
            waitText("测试红包")
            // Shows the amount with two decimals plus grabbed/total, so 5 coins with none of one
            // share grabbed reads 5.00金币 · 领0/1.
            rule.onNodeWithText("5.00金币 · 领0/1").assertExists()
            rule.onNodeWithText("1 个 · 共 5.00 金币").assertExists()
        }
    }

    @Test fun redPacketRecordsTabKeepsItsListWhenTheOtherTabAnswersLate() {
        val a = TestServer.newUser(); val b = TestServer.newUser()
        sendRp(a, b)
        // A slow network for the "sent" records: a proxy in front of stubs/server holds that reply 2 s.
        val http = OkHttpClient()
        // Port 0 takes a free port. Any request whose URI contains role=sent first sleeps 2 s.
        // Every request is then forwarded to TestServer.url with its Authorization header and
        // answered 200 with the upstream body.
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                if ("role=sent" in ex.requestURI.toString()) Thread.sleep(2000)
                val req = Request.Builder().url(TestServer.url + ex.requestURI).header("Authorization", ex.requestHeaders.getFirst("Authorization"))
                val body = http.newCall(req.build()).execute().use { it.body!!.bytes() }
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // HOST is private in Api, so it is reached by reflection; set(null, …) writes the static
        // field.
        val host = Api::class.java.getDeclaredField("HOST").apply { isAccessible = true }
        // A failed run must not leave the app talking to the proxy.
        try {
            openMe(a).use {
                // Waits for the app's own host choice to finish, so it cannot overwrite the proxy
                // address set next.
                rule.waitUntil(15_000) { Api.isHostReady() }
                host.set(null, "http://127.0.0.1:${proxy.address.port}")
                click("红包记录")
                // Switching to 我收到的 right away leaves the role=sent request still held in the
                // proxy's 2 s sleep.
                click("我收到的")
                waitText("还没有抢到过红包")
                // 2.5 s outlasts the proxy's 2 s delay, so the late sent reply has arrived before
                // the checks. It must not replace the received tab's empty list with 测试红包.
                Thread.sleep(2500)
                rule.onNodeWithText("还没有抢到过红包").assertExists()
                rule.onNodeWithText("测试红包").assertDoesNotExist()
            }
        } finally {
            host.set(null, TestServer.url)
            proxy.stop(0)
        }
    }

    @Test fun checkinOnce() {
        val u = TestServer.newUser()
        openMe(u).use {
            click("每日签到")
            waitText("立即签到  +10")
            // The check-in button shows its reward, +10, after two spaces.
            click("立即签到  +10")
            toast("签到成功 +10 积分")
            waitText("今天已签到")
            // One check-in gives a 1-day streak and 10 points this month, matching 10 on the
            // server profile.
            rule.onNodeWithText("已连签 1 天 · 本月累计 10 分").assertExists()
            assertEquals(10, profile(u).getInt("points"))
        }
    }

    @Test fun secondCheckinShowsAlready() {
        val u = TestServer.newUser()
        openMe(u).use {
            click("每日签到")
            waitText("立即签到  +10")
            TestServer.post("/checkin/do", JSONObject(), u.token)   // checked in elsewhere meanwhile
            click("立即签到  +10")
            // The page still offered check-in, so the tap reaches the server, which refuses, and
            // the page then shows it as done.
            toast("今天已经签到过了")
            waitText("今天已签到")
            // Still 10, not 20: the second attempt added nothing.
            assertEquals(10, profile(u).getInt("points"))
        }
    }

    @Test fun lotteryNeedsPointsThenSpins() {
        val u = TestServer.newUser()
        openMe(u).use {
            click("积分抽奖")
            waitText("0 分")
            // With 0 points, the 10-point spin is disabled.
            rule.onNodeWithText("消耗10分抽奖").assertIsNotEnabled()
            // Goes back and reopens the page, so it reloads the points earned by the HTTP check-in
            // below.
            click("‹")
            TestServer.post("/checkin/do", JSONObject(), u.token)
            click("积分抽奖")
            waitText("10 分")
            click("消耗10分抽奖")
            waitText("我知道了")
            click("我知道了")
            val rec = TestServer.get("/lottery/info", u.token).getJSONObject("data").getJSONArray("records").getJSONObject(0)
            // A prize such as 20积分 yields 20, and any other prize yields 0. Starting from 10
            // points and paying 10, the balance shown is exactly won, for example 20 分.
            val won = Regex("^(\\d+)积分$").find(rec.getString("prize"))?.groupValues?.get(1)?.toInt() ?: 0
            waitText("$won 分")
            // The record row joins time and prize with two spaces, and scrolling to it fails if
            // the row is not in the list.
            rule.onNode(hasScrollAction()).performScrollToNode(hasText("${rec.getString("time")}  ${rec.getString("prize")}"))
        }
    }

    @Test fun logoutReturnsToLogin() {
        val u = TestServer.newUser()
        openMe(u).use {
            click("退出登录")
            // Cancelling keeps the session and the header.
            click("取消")
            rule.onNodeWithText("账号 ${u.username}    ID：${u.id}").assertExists()
            click("退出登录")
            click("退出")
            waitText("登录已有账号")
            // Logging out clears Api's in-memory token.
            assertEquals(null, Api.token)
        }
        // A fresh launch still shows login, so the stored session was removed as well.
        ActivityScenario.launch(MainActivity::class.java).use { rule.onNodeWithText("登录已有账号").assertExists() }
    }

    /**
     * Native graphics mode, so drawing the view yields real pixels to compare.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun darkModeAndFontSizeApplyAndSurviveRestart() {
        val u = TestServer.newUser()
        // Colour of the settings top bar (right edge, level with its title) and the title's height.
        fun look(sc: ActivityScenario<MainActivity>): Pair<Int, Float> {
            // Lets recomposition settle, so the bitmap and the title bounds reflect the latest
            // theme and font.
            rule.waitForIdle()
            val b = rule.onNodeWithText("设置").fetchSemanticsNode().boundsInWindow
            var px = 0
            sc.onActivity { a ->
                val v = a.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                // Samples 3 px in from the right edge, at the vertical centre of the 设置 title.
                px = bmp.getPixel(v.width - 3, b.center.y.toInt())
            }
            return px to b.height
        }
        // Assigned inside use, whose block runs exactly once, so the val is set before the second
        // launch compares against it.
        val big: Float
        openMe(u).use { sc ->
            click("设置（深色模式/字体/聊天背景）")
            val (light, h0) = look(sc)
            // onNode requires a single match, so this page has one switch; turning it on gives the
            // dark colour checked below.
            rule.onNode(isToggleable()).performClick()
            click("特大")
            val (dark, h1) = look(sc)
            assertEquals(0xFFFFFFFF.toInt(), light)
            assertEquals(0xFF1A1D23.toInt(), dark)
            // 特大 must make the title more than 10% taller; for example, a 20 px title must grow
            // past 22 px.
            assertTrue("$h0 -> $h1", h1 > h0 * 1.1f)
            big = h1
        }
        UI.dark = false; UI.fontScale = 1f; UI.loaded = false   // a new process starts from the saved prefs
        openMe(u).use { sc ->
            click("设置（深色模式/字体/聊天背景）")
            val (dark, h) = look(sc)
            assertEquals(0xFF1A1D23.toInt(), dark)
            // The title height after restart must be within half a pixel of its height before.
            assertEquals(big, h, 0.5f)
        }
    }
}

// The edit dialogs need a screen where Compose goes idle while typing in a dialog (h900dp, as GroupManageTest).
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h900dp")
class ProfileEditTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun ioLoopers() = giveIoThreadsLoopers()

    private fun click(s: String) = rule.onNodeWithText(s).apply { runCatching { performScrollTo() } }.performClick()
    private fun toast(s: String) = rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == s }
    /**
     * Clears, then types into the dialog's single editable field; onNode fails if more than one
     * matches.
     */
    private fun edit(row: String, v: String) {
        click(row)
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput(v)
        click("保存")
    }

    @Test fun nicknameAndSignatureAreSaved() {
        val u = TestServer.newUser()
        TestServer.launch(u).use {
            click("我"); click("个人资料（昵称/头像/签名/密码）")
            edit("昵称", "小明")
            toast("昵称已更新")
            edit("个性签名", "你好世界")
            toast("签名已更新")
            // Both values are read back from the server after both toasts.
            val p = TestServer.get("/user/profile", u.token).getJSONObject("data")
            assertEquals("小明", p.getString("nickname"))
            assertEquals("你好世界", p.getString("signature"))
        }
    }

    @Test fun passwordChangeChecksTheOldOne() {
        val u = TestServer.newUser()
        TestServer.launch(u).use {
            click("我"); click("个人资料（昵称/头像/签名/密码）")
            click("修改登录密码")
            rule.onNodeWithText("旧密码").performTextInput("wrong1")
            rule.onNodeWithText("新密码（≥6 位）").performTextInput("newpass1")
            rule.onNodeWithText("确认新密码").performTextInput("newpass1")
            click("确定")
            // The server's refusal shows while the dialog stays open, and the new-password fields
            // keep their text.
            rule.waitUntil(15_000) { rule.onAllNodes(hasText("修改失败：原密码错误")).fetchSemanticsNodes().isNotEmpty() }
            // Index 0 is the old-password field, the first of three; only it is re-entered.
            rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
            rule.onAllNodes(hasSetTextAction())[0].performTextInput(u.password)
            click("确定")
            toast("密码已修改")
        }
        // After the scenario closes, logging in over HTTP with newpass1 returns 200 only if the
        // change took effect.
        val r = TestServer.post("/auth/login", JSONObject().put("username", u.username).put("password", "newpass1"), null)
        assertEquals(200, r.getInt("code"))
    }
}
