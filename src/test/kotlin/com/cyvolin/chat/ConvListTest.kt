/*
 * Exercises the conversation list tab: each test launches a fresh user through TestServer.launch,
 * creates traffic with HTTP calls as other users, then waits on what the list shows. Checks cover
 * rows, unread counts and SocketMgr.unreadTotal for the tab badge, search, the long-press sheet
 * for pinning and muting, pull to refresh, deleting and clearing, creating a group, and the
 * forced-logout dialog. Row order is compared by on-screen position through top. Live updates need
 * the socket, so several tests wait for SocketMgr.connectedNow() before sending.
 */
package com.cyvolin.chat

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ConvListTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Always a one-to-one text message (chat_type 1, msg_type 1).
     */
    private fun send(from: TestServer.User, to: TestServer.User, text: String) =
        TestServer.post("/message/send", JSONObject().put("chat_type", 1).put("to_id", to.id).put("msg_type", 1).put("content", text), from.token)

    private fun has(t: String) = rule.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(t: String) = rule.waitUntil(15_000) { has(t) }
    private fun waitGone(t: String) = rule.waitUntil(15_000) { !has(t) }
    private fun longPress(t: String) = rule.onNodeWithText(t).performTouchInput { longClick() }
    /**
     * A smaller top value means the row sits higher on the screen.
     */
    private fun top(t: String) = rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top

    @Test fun messagesArriveWithUnreadCountAndBadge() {
        val a = TestServer.newUser(); val b = TestServer.newUser()
        TestServer.launch(a).use {
            waitFor("暂无会话")
            // The first message is sent only after the socket connects, so it reaches the open
            // list.
            rule.waitUntil(15_000) { SocketMgr.connectedNow() }
            // An unknown peer reloads the list: the row, its unread count and the tab badge show.
            send(b, a, "first hello")
            waitFor("first hello")
            rule.onNodeWithText(b.username).assertExists()
            // The tab badge reads SocketMgr.unreadTotal (material3 hides the icon's semantics).
            rule.onNodeWithText("1").assertExists()
            assertEquals(1, SocketMgr.unreadTotal)
            // A known conversation is updated in place.
            send(b, a, "second hello")
            waitFor("second hello")
            // The same row's count goes from 1 to 2.
            rule.onNodeWithText("2").assertExists()
            assertEquals(2, SocketMgr.unreadTotal)
            // Counted in the badge while another tab is shown.
            rule.onNodeWithText("我").performClick()
            waitFor("每日签到")
            send(b, a, "third hello")
            // Only the shared counter is checked here, since no row is visible on the 我 tab.
            rule.waitUntil(15_000) { SocketMgr.unreadTotal == 3 }
        }
    }

    @Test fun searchNarrowsConversationsAndFindsFriends() {
        val a = TestServer.newUser(); val b = TestServer.newUser("bb"); val c = TestServer.newUser("cc"); val d = TestServer.newUser("dd")
        send(b, a, "from b"); send(c, a, "from c")
        // d's accepted request makes d a friend with no conversation, which is the case the 联系人
        // section covers.
        TestServer.post("/friend/request", JSONObject().put("to_id", a.id).put("message", "hi"), d.token)
        val req = TestServer.get("/friend/requests", a.token).getJSONArray("data").getJSONObject(0).getLong("id")
        TestServer.post("/friend/respond", JSONObject().put("request_id", req).put("accept", true), a.token)
        TestServer.launch(a).use {
            waitFor("from b"); waitFor("from c")
            rule.onNode(hasSetTextAction()).performTextInput(c.username)
            waitGone("from b")
            rule.onNodeWithText("from c").assertExists()
            // Clearing the query brings every conversation back.
            rule.onNodeWithContentDescription("清除").performClick()
            waitFor("from b")
            // A friend without a conversation is found under 联系人 and opens a chat.
            rule.onNode(hasSetTextAction()).performTextInput(d.username)
            waitFor("联系人")
            // The search field also holds d's name, so the editable node is left out of the match.
            rule.onNode(hasText(d.username) and !hasSetTextAction()).performClick()
            // The tab bar disappearing means a chat opened over the list.
            waitGone("通讯录")
        }
    }

    @Test fun sheetPinsAndMutes() {
        val a = TestServer.newUser(); val b = TestServer.newUser(); val c = TestServer.newUser()
        // The pause keeps the two sends more than a second apart, so c's row is the newer one and
        // starts on top.
        send(b, a, "older"); Thread.sleep(1100); send(c, a, "newer")
        TestServer.launch(a).use {
            waitFor("older"); waitFor("newer")
            assertTrue(top(c.username) < top(b.username))
            longPress(b.username)
            rule.onNodeWithText("置顶聊天").performClick()
            // After pinning, b's row moves above c's even though c's message is newer.
            rule.waitUntil(15_000) { top(b.username) < top(c.username) }
            // No row carries the mute icon before muting.
            rule.onAllNodes(hasContentDescription("免打扰")).assertCountEquals(0)
            longPress(b.username)
            // Reopening the sheet shows that the pinned state was kept.
            rule.onNodeWithText("取消置顶").assertExists()
            rule.onNodeWithText("消息免打扰").performClick()
            rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("免打扰")).fetchSemanticsNodes().size == 1 }
        }
    }

    @Test fun pullToRefreshReloads() {
        val a = TestServer.newUser(); val b = TestServer.newUser()
        send(b, a, "quiet one")
        TestServer.launch(a).use { sc ->
            waitFor("quiet one")
            // Read elsewhere while in the background: back in the foreground the row's count is gone.
            rule.onNodeWithText("1").assertExists()
            // CREATED puts the activity in the background; the read is posted with a's own token
            // while it stays there.
            sc.moveToState(Lifecycle.State.CREATED)
            TestServer.post("/message/read", JSONObject().put("peer_id", b.id).put("chat_type", 1), a.token)
            sc.moveToState(Lifecycle.State.RESUMED)
            // Waits until no node shows the count 1.
            waitGone("1")
            // Changed elsewhere (no socket event): only a refresh shows it.
            TestServer.post("/conv/set", JSONObject().put("peer_id", b.id).put("chat_type", 1).put("muted", 1), a.token)
            // Swipes the list from its top edge to its bottom edge to start the refresh.
            rule.onNode(hasScrollAction()).performTouchInput { swipeDown(startY = top, endY = bottom) }
            rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("免打扰")).fetchSemanticsNodes().size == 1 }
        }
    }

    @Test fun deleteHidesUntilNewMessageAndClearEmptiesHistory() {
        val a = TestServer.newUser(); val b = TestServer.newUser(); val c = TestServer.newUser()
        send(b, a, "to hide"); send(c, a, "to clear")
        TestServer.launch(a).use {
            waitFor("to hide"); waitFor("to clear")
            rule.waitUntil(15_000) { SocketMgr.connectedNow() }
            longPress(b.username)
            rule.onNodeWithText("删除").performClick()
            waitGone(b.username)
            // The row goes at once; the new message is sent once the server has hidden it too.
            rule.waitUntil(15_000) { !TestServer.get("/message/recent", a.token).toString().contains(b.username) }
            send(b, a, "back again")
            waitFor("back again")

            longPress(c.username)
            rule.onNodeWithText("清空聊天记录").performClick()
            // Confirms in the dialog.
            rule.onNodeWithText("清空").performClick()
            waitGone("to clear")
            // The row stays after clearing, while the server history for it is empty.
            waitFor(c.username)
            val h = TestServer.get("/message/history?peer_id=${c.id}&chat_type=1", a.token)
            assertEquals(0, h.getJSONArray("data").length())
        }
    }

    @Test fun plusCreatesGroupThatAppears() {
        val a = TestServer.newUser()
        TestServer.launch(a).use { sc ->
            waitFor("暂无会话")
            rule.onNodeWithContentDescription("发起群聊").performClick()
            rule.onNodeWithText("群聊名称").performTextInput("周末爬山")
            rule.onNodeWithText("创建").performClick()
            // The new group's chat opens over the tabs; back shows it in the list.
            waitGone("通讯录")
            // Back from the opened chat returns to the list.
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("周末爬山")
            // The server holds exactly one group for a.
            assertEquals(1, TestServer.get("/group/list", a.token).getJSONArray("data").length())
        }
    }

    @Test fun loginElsewhereShowsForcedLogoutAndAckReturnsToLogin() {
        val a = TestServer.newUser()
        TestServer.launch(a).use {
            waitFor("暂无会话")
            rule.waitUntil(15_000) { SocketMgr.connectedNow() }
            // Kicked while 通讯录 is shown: the dialog shows once 消息 is shown again.
            rule.onNodeWithText("通讯录").performClick()
            // A fresh login for a with no token stands for another device; the current socket must
            // then drop.
            TestServer.post("/auth/login", JSONObject().put("username", a.username).put("password", a.password), null)
            rule.waitUntil(15_000) { !SocketMgr.connectedNow() }
            rule.onNodeWithText("消息").performClick()
            waitFor("账号已在其他设备登录")
            rule.onNodeWithText("知道了").performClick()
            waitFor("登录已有账号")
            // Returning to the login screen leaves the Api token null.
            assertEquals(null, Api.token)
            // The next login shows no kick of the earlier session.
            rule.onNodeWithText("账号").performTextInput(a.username)
            rule.onNodeWithText("密码").performTextInput(a.password)
            rule.onNodeWithText("登录").performClick()
            waitFor("暂无会话")
            // After logging in again, the kick dialog does not come back.
            assertTrue(!has("账号已在其他设备登录"))
        }
    }
}
