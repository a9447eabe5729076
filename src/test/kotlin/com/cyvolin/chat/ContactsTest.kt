package com.cyvolin.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.YuvImage
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowToast

private fun ComposeTestRule.waitFor(t: String) = waitUntil(15_000) { onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty() }
private fun ComposeTestRule.click(t: String) { waitFor(t); onNodeWithText(t).performClick() }
/** The shell shows a chat: the tab bar (and the contacts tab with it) is gone. */
private fun ComposeTestRule.openedChat() = waitUntil(15_000) { onAllNodes(hasText("通讯录")).fetchSemanticsNodes().isEmpty() }
/** Launches [u] on the contacts tab. */
private fun ComposeTestRule.contacts(u: TestServer.User): ActivityScenario<MainActivity> =
    TestServer.launch(u).also { click("通讯录"); waitFor("新的朋友") }

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowYuvImage::class], qualifiers = "w400dp-h1000dp")
class ContactsTest {
    // Effects resume on the main thread, as on a device (with the test default they resume on the
    // IO threads they waited on, where a Toast cannot be made).
    // The compose rule's end can still run an effect that writes state (a text field's cursor) after
    // the activity is gone. Compose applies it through a message on the main looper; Robolectric
    // drops that message between tests, which leaves compose's main dispatcher stuck for every later
    // test of the class (a rerun too: AppNotIdle). The looper runs it before the reset.
    @get:Rule(order = 0) val drain = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() = try { base.evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() }
        }
    }
    @get:Rule(order = 1) val rule = createEmptyComposeRule(StandardTestDispatcher())

    private fun request(from: TestServer.User, to: TestServer.User) =
        TestServer.post("/friend/request", JSONObject().put("to_id", to.id), from.token)

    private fun befriend(a: TestServer.User, b: TestServer.User) {
        request(a, b)
        val id = TestServer.get("/friend/requests", b.token).getJSONArray("data").getJSONObject(0).getLong("id")
        TestServer.post("/friend/respond", JSONObject().put("request_id", id).put("accept", true), b.token)
    }

    private fun friendIds(u: TestServer.User) = TestServer.get("/friend/list", u.token).getJSONArray("data")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).getLong("id") } }

    /** A PNG file holding a QR code of [text], rendered with the app's QrCode. */
    private fun qrFile(text: String): File = File("target/qr-${System.nanoTime()}.png").apply {
        outputStream().use { QrCode.bitmap(text, 360)!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Through the add-friend page's "从相册选择二维码": the picker returns [f]. */
    private fun pickFromGallery(sc: ActivityScenario<MainActivity>, f: File) {
        rule.click("从相册选择二维码")
        sc.onActivity { a ->
            val sh = shadowOf(a)
            sh.receiveResult(sh.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
    }

    @Test fun listShowsLetterSectionsAndGroupsAndSearchNarrowsIt() {
        val me = TestServer.newUser(); val bob = TestServer.newUser("bob"); val cat = TestServer.newUser("cat")
        befriend(bob, me); befriend(cat, me)
        TestServer.post("/group/create", JSONObject().put("name", "grp1"), me.token)
        rule.contacts(me).use {
            rule.waitFor(bob.username)
            for (t in listOf("B", "C", cat.username, "好友 (2)", "群聊")) rule.onNodeWithText(t).assertExists()
            rule.onNode(hasSetTextAction()).performTextInput("bob")
            rule.waitFor("好友 (1)")
            rule.onNodeWithText(cat.username).assertDoesNotExist()
            rule.onNodeWithText(bob.username).assertExists()
        }
    }

    @Test fun addFriendByIdSearchThenOtherSideAccepts() {
        val me = TestServer.newUser(); val other = TestServer.newUser("zed")
        rule.contacts(me).use {
            rule.click("添加好友")
            rule.onNode(hasSetTextAction()).performTextInput(other.id.toString())
            rule.click("搜索")
            rule.click("加好友")
            rule.waitFor("新的朋友")
            val req = TestServer.get("/friend/requests", other.token).getJSONArray("data").getJSONObject(0)
            assertEquals(me.id, req.getLong("from_uid"))
            TestServer.post("/friend/respond", JSONObject().put("request_id", req.getLong("id")).put("accept", true), other.token)
            rule.click("消息"); rule.click("通讯录")
            rule.waitFor(other.username)
            rule.onNodeWithText("Z").assertExists()
        }
    }

    @Test fun scanningAQrWithTheCameraFindsTheAccount() {
        val me = TestServer.newUser(); val other = TestServer.newUser("scan")
        System.setProperty("chat.camera.image", qrFile(QrCode.payload(other.id)).path)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        rule.contacts(me).use {
            rule.click("添加好友"); rule.click("扫一扫")
            rule.waitFor(other.username)
            rule.onNodeWithText("ID：${other.id}").assertExists()
        }
    }

    // NATIVE, as on a device: with inJustDecodeBounds decodeStream returns null (LEGACY returns a bitmap).
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun qrPickedFromTheGalleryFindsTheAccount() {
        val me = TestServer.newUser(); val other = TestServer.newUser("pick")
        rule.contacts(me).use { sc ->
            rule.click("添加好友")
            // A bare "<uid>" payload (the other QR form parseQrUserId reads).
            pickFromGallery(sc, qrFile(other.id.toString()))
            rule.waitFor(other.username)
            rule.onNodeWithText("ID：${other.id}").assertExists()
        }
    }

    @Test fun acceptOneRequestAndRejectAnother() {
        val me = TestServer.newUser(); val b = TestServer.newUser("b"); val c = TestServer.newUser("c")
        request(b, me); request(c, me)
        rule.contacts(me).use {
            rule.onNodeWithText("2").assertExists()
            rule.click("新的朋友")
            rule.waitFor(c.username)
            // Newest first: c's row, then b's.
            rule.onAllNodesWithText("同意")[1].performClick()
            rule.waitFor("已添加为好友"); rule.waitFor("已添加")
            rule.click("拒绝")
            rule.waitFor("已拒绝")
            assertEquals(listOf(b.id), friendIds(me))
            assertEquals(listOf(2, 1), TestServer.get("/friend/requests", me.token).getJSONArray("data")
                .let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("status") } })
        }
    }

    @Test fun groupsPageListsGroupsAndOpensOne() {
        val me = TestServer.newUser()
        TestServer.post("/group/create", JSONObject().put("name", "team1"), me.token)
        rule.contacts(me).use {
            rule.click("群聊")
            rule.waitFor("1 人 · 群主")
            rule.click("team1")
            rule.openedChat()
        }
    }

    @Test fun friendRowOpensTheChat() {
        val me = TestServer.newUser(); val f = TestServer.newUser("f")
        befriend(f, me)
        rule.contacts(me).use {
            rule.click(f.username)
            rule.openedChat()
        }
    }

    @Test fun unknownIdAndNonUserQrAreReported() {
        val me = TestServer.newUser()
        rule.contacts(me).use { sc ->
            rule.click("添加好友")
            rule.onNode(hasSetTextAction()).performTextInput("999999999")
            rule.click("搜索")
            rule.waitFor("未找到该用户")
            pickFromGallery(sc, qrFile("https://example.com/x"))
            rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "这不是用户二维码" }
            rule.onNodeWithText("加好友").assertDoesNotExist()
        }
    }
}

/**
 * Runs at Robolectric's default screen size with the default effect dispatcher: in ContactsTest's
 * setting (larger screen, StandardTestDispatcher) the create dialog never lets Compose go idle.
 */
@RunWith(AndroidJUnit4::class)
class ContactsCreateGroupTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun createGroupOnTheGroupsPageOpensIt() {
        val me = TestServer.newUser()
        rule.contacts(me).use {
            rule.click("群聊"); rule.click("＋ 创建群聊")
            rule.onNode(hasSetTextAction()).performTextInput("新群")
            rule.click("创建")
            rule.openedChat()
            val g = TestServer.get("/group/list", me.token).getJSONArray("data")
            assertEquals("新群", g.getJSONObject(0).getString("name"))
        }
    }
}

/**
 * Robolectric has no YuvImage (its JPEG encoder is native code), which the scan screen uses to turn
 * a camera frame into a Bitmap: NV21 → ARGB (BT.601) → Bitmap.compress(JPEG).
 */
@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject lateinit var real: YuvImage

    @Implementation
    fun compressToJpeg(rect: Rect, quality: Int, stream: OutputStream): Boolean {
        val w = real.width; val h = real.height; val d = real.yuvData
        val px = IntArray(w * h) { i ->
            val x = i % w; val y = i / w; val uv = w * h + (y / 2) * w + (x / 2) * 2
            val l = 1.164f * ((d[i].toInt() and 0xFF) - 16)
            val v = (d[uv].toInt() and 0xFF) - 128; val u = (d[uv + 1].toInt() and 0xFF) - 128
            fun c(f: Float) = f.toInt().coerceIn(0, 255)
            Color.rgb(c(l + 1.596f * v), c(l - 0.813f * v - 0.391f * u), c(l + 2.018f * u))
        }
        val bmp = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
        return Bitmap.createBitmap(bmp, rect.left, rect.top, rect.width(), rect.height())
            .compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
