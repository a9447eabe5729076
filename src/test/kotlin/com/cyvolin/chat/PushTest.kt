package com.cyvolin.chat

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import cn.jpush.android.api.JPushInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PushTest {
    /**
     * The rule is empty because ActivityScenario launches the activity, so the rule only finds
     * nodes and waits.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * This is the server's binding record for u; the tests read its "regid" and "bound" fields.
     */
    private fun status(u: TestServer.User) = TestServer.get("/push/jpush-status", u.token).getJSONObject("data")
    /**
     * The shell counts as shown while any node carries the text "消息"; a chat opened over the tabs
     * hides it.
     */
    private fun shellShown() = rule.onAllNodes(hasText("消息")).fetchSemanticsNodes().isNotEmpty()

    /** A push reaching the device (as the push service delivers it); returns the intent its tray notification opens. */
    private fun pushed(extras: JSONObject): Intent {
        // The action and extras match the receiver's constants; without the title extra the
        // receiver posts no notification.
        ctx.sendBroadcast(Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").setPackage(ctx.packageName)
            .putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", "新消息").putExtra("cn.jpush.android.ALERT", "你好")
            .putExtra("cn.jpush.android.EXTRA", extras.toString()))
        // The broadcast is delivered on the main looper, so idling it runs the receiver before the
        // notifications are read.
        shadowOf(Looper.getMainLooper()).idle()
        // last() takes the most recently posted notification and throws if none was posted.
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.last()
        // savedIntent is the launch intent the PendingIntent wraps, which carries JMessageExtra
        // with these extras as n_extras.
        return shadowOf(n.contentIntent).savedIntent
    }

    @Test fun loginBindsAndLogoutUnbinds() {
        val u = TestServer.newUser()
        TestServer.launch(u).use { sc ->
            rule.waitUntil(20_000) { status(u).optString("regid").isNotEmpty() }
            assertEquals(JPushInterface.getRegistrationID(ctx), status(u).getString("regid"))
            assertEquals(u.id.toString(), JPushInterface.alias)
            // MineScreen's "退出登录" calls this.
            sc.onActivity { logoutAction(CoroutineScope(Dispatchers.Main), it, mutableStateOf(true))() }
            // Each poll idles the main looper so the logout coroutine on Dispatchers.Main can run
            // until the server reports bound 0.
            rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); status(u).optInt("bound") == 0 }
            assertNull(JPushInterface.alias)
            rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); Api.token == null }
        }
    }

    @Test fun tappedNotificationOnColdStartOpensPrivateChat() {
        val u = TestServer.newUser(); val p = TestServer.newUser()
        // p messages u first, so a private chat with p exists when the push for it arrives.
        TestServer.post("/message/send", JSONObject().put("chat_type", 1).put("to_id", u.id).put("content", "hi"), p.token)
        TestServer.launch(u).close()   // the session is saved; the app is not running when the push comes
        // The extras name the peer and chat type 1; the group test below uses 2.
        val tap = pushed(JSONObject().put("peer_id", p.id).put("chat_type", 1))
        // Launching with the notification's own intent stands in for tapping it while no activity
        // runs.
        ActivityScenario.launch<MainActivity>(tap).use { sc ->
            rule.waitUntil(15_000) { !shellShown() }
            assertEquals(u.token, Api.token)   // logged in, so no login screen: the chat is over the tabs
            // openReq is expected to hold nothing once the chat has replaced the shell.
            sc.onActivity { assertNull(it.openReq.value) }
        }
    }

    @Test fun tappedNotificationWhileRunningOpensGroupChat() {
        val u = TestServer.newUser(); val p = TestServer.newUser()
        // p creates the group with u as a member, and its id is read from the response data.
        val g = TestServer.post("/group/create", JSONObject().put("name", "推送群").put("user_ids", JSONArray().put(u.id)), p.token)
            .getJSONObject("data").getLong("id")
        TestServer.launch(u).use { sc ->
            rule.waitUntil(15_000) { shellShown() }
            // The instrumentation delivers onNewIntent to the running activity, as a tap on a
            // notification does while the app is open.
            val inst = InstrumentationRegistry.getInstrumentation()
            // An intent without push extras leaves the shell as it is.
            sc.onActivity { inst.callActivityOnNewIntent(it, Intent(it, MainActivity::class.java)) }
            // Waiting for idle lets any recomposition caused by the new intent finish before the
            // assertion.
            rule.waitForIdle()
            assertTrue(shellShown())
            val tap = pushed(JSONObject().put("peer_id", g).put("chat_type", 2))
            sc.onActivity { inst.callActivityOnNewIntent(it, tap) }
            rule.waitUntil(15_000) { !shellShown() }
        }
    }
}
