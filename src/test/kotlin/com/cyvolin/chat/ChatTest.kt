/*
 * Drives one open chat screen through the UI while a shared TestServer plays the other users and
 * checks the result over HTTP. Each test makes fresh users, seeds messages, groups or friendships
 * with the small post helpers, then opens MainActivity straight into one conversation with
 * openChat. It acts through Compose semantics (typing, long-press menus, the 更多 overflow) and then
 * polls the server with waitServer or the screen with waitFor until the expected state shows.
 * chat_type 1 is always paired with a user id and chat_type 2 with a group id, both here and in
 * the server queries.
 */
package com.cyvolin.chat

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChatTest {
    /**
     * An empty rule: no activity starts until openChat launches one through ActivityScenario,
     * after the login state is written.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private fun post(u: TestServer.User, path: String, body: JSONObject) = TestServer.post(path, body, u.token)
    /**
     * Returns the server-assigned id from data.id so later checks can match reply_to or pinned
     * against it.
     */
    private fun send(from: TestServer.User, ct: Int, to: Long, text: String): Long =
        post(from, "/message/send", JSONObject().put("chat_type", ct).put("to_id", to).put("msg_type", 1).put("content", text))
            .getJSONObject("data").getLong("id")
    private fun history(u: TestServer.User, ct: Int, peer: Long): List<JSONObject> {
        // A limit of 200 is above anything these tests create (at most 56 messages in one chat),
        // so the whole conversation comes back.
        val a = TestServer.get("/message/history?chat_type=$ct&peer_id=$peer&limit=200", u.token).getJSONArray("data")
        return (0 until a.length()).map { a.getJSONObject(it) }
    }
    private fun group(owner: TestServer.User, name: String, vararg members: TestServer.User): Long =
        post(owner, "/group/create", JSONObject().put("name", name).put("user_ids", JSONArray(members.map { it.id })))
            .getJSONObject("data").getLong("id")
    /**
     * Sends a request in each direction; no /friend/respond call is made here.
     */
    private fun befriend(a: TestServer.User, b: TestServer.User) {
        post(a, "/friend/request", JSONObject().put("to_id", b.id)); post(b, "/friend/request", JSONObject().put("to_id", a.id))
    }

    /** Launches MainActivity logged in as [me] with the push extra that opens the chat with [peer]. */
    private fun openChat(me: TestServer.User, ct: Int, peer: Long, title: String): ActivityScenario<MainActivity> {
        TestServer.url
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // commit() writes synchronously, so the token and uid are stored before the activity reads
        // them at launch.
        ctx.getSharedPreferences("vline", 0).edit().clear().putString("token", me.token).putLong("uid", me.id).commit()
        val extra = JSONObject().put("peer_id", peer).put("chat_type", ct).toString()
        val sc = ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra(Push.EXTRA, extra))
        // The chat title shows first, then the socket must connect, so pushed messages and
        // receipts are not missed.
        waitFor(hasText(title))
        rule.waitUntil(15_000) { SocketMgr.connectedNow() }
        return sc
    }
    private fun waitFor(m: SemanticsMatcher, ms: Long = 15_000) =
        rule.waitUntil(ms) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun waitServer(cond: () -> Boolean) = rule.waitUntil(15_000) { cond() }
    /**
     * Takes the last editable node in semantics order; with no editable node the index is -1 and
     * the lookup throws.
     */
    private fun input(): SemanticsNodeInteraction = rule.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }
    private fun type(t: String) { input().performTextInput(t); rule.onNodeWithText("发送").performClick() }
    private fun menu(msg: String, item: String) {
        waitFor(hasText(msg))
        rule.onNodeWithText(msg).performTouchInput { longClick() }
        rule.onNodeWithText(item).performClick()
    }
    private fun chatMenu(item: String) {
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText(item).performClick()
    }

    /**
     * 55 messages do not fit the first page: 第55条 shows and 第1条 does not.
     */
    @Test fun historyShowsLatestPageAndLoadsOlderAtTheTop() {
        val a = TestServer.newUser(); val b = TestServer.newUser()
        for (i in 1..55) send(b, 1, a.id, "第${i}条")
        openChat(a, 1, b.id, b.username).use {
            waitFor(hasText("第55条"))
            rule.onNodeWithText("第1条").assertDoesNotExist()
            // The scroll is issued again on every poll, so each time an older page arrives the
            // list is pushed back to its new top.
            rule.waitUntil(15_000) {
                rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
                rule.onAllNodes(hasText("第1条")).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test fun sendReplyAndRecall() {
        val a = TestServer.newUser(); val b = TestServer.newUser()
        val hello = send(b, 1, a.id, "你好")
        openChat(a, 1, b.id, b.username).use {
            type("第一句")
            // Reads b's side of the conversation, which proves the message reached the server and
            // not just the local list.
            waitServer { history(b, 1, a.id).any { it.getString("content") == "第一句" } }
            menu("你好", "回复")
            type("回你")
            // The reply must carry reply_to equal to the id that send returned for 你好.
            waitServer { history(b, 1, a.id).any { it.getString("content") == "回你" && it.getLong("reply_to") == hello } }
            // The quoted original shows with a full-width colon before its text, so a substring
            // match is used.
            waitFor(hasText("：你好", substring = true))
            menu("第一句", "撤回")
            waitFor(hasText("消息已撤回"))
            // After a recall the server's stored content becomes the placeholder text too.
            waitServer { history(b, 1, a.id).any { it.getString("content") == "消息已撤回" } }
        }
    }

    @Test fun pinShowsPinnedBar() {
        val a = TestServer.newUser(); val b = TestServer.newUser()
        val id = send(b, 1, a.id, "要置顶的话")
        openChat(a, 1, b.id, b.username).use {
            menu("要置顶的话", "置顶")
            waitFor(hasText("查看"))
            // Queries without a limit and reads the top-level pinned object, not the data array.
            val h = TestServer.get("/message/history?chat_type=1&peer_id=${a.id}", b.token)
            assertEquals(id, h.getJSONObject("pinned").getLong("id"))
        }
    }

    @Test fun forwardTwoSelectedToFriendAndGroup() {
        val a = TestServer.newUser(); val b = TestServer.newUser(); val c = TestServer.newUser()
        befriend(a, c)
        // The a.id suffix keeps the group name unique among the groups of a server shared by all
        // tests.
        val gname = "转发群" + a.id
        val gid = group(a, gname, c)
        send(b, 1, a.id, "甲"); send(b, 1, a.id, "乙")
        openChat(a, 1, b.id, b.username).use {
            menu("甲", "多选")
            rule.onNodeWithText("乙").performClick()
            rule.onNodeWithText("转发").performClick()
            waitFor(hasText(c.username))
            rule.onNodeWithText(c.username).performClick()
            rule.onNodeWithText(gname).performClick()
            // The button reads 发送(2) once both targets are picked.
            rule.onNodeWithText("发送(2)").performClick()
            // True when both forwarded texts are in the list; the order and any extra messages do
            // not matter.
            val both = { l: List<JSONObject> -> l.map { it.getString("content") }.containsAll(listOf("甲", "乙")) }
            waitServer { both(history(c, 1, a.id)) && both(history(c, 2, gid)) }
        }
    }

    @Test fun incomingMessageAndReadReceiptUpdateTheOpenChat() {
        val a = TestServer.newUser(); val b = TestServer.newUser()
        send(b, 1, a.id, "在吗")
        openChat(a, 1, b.id, b.username).use {
            type("在")
            // 未读 marks a's own sent message until b reads it; the /message/read call below turns
            // it into 已读.
            waitFor(hasText("未读"))
            send(b, 1, a.id, "来了")
            waitFor(hasText("来了"))
            post(b, "/message/read", JSONObject().put("chat_type", 1).put("peer_id", a.id))
            waitFor(hasText("已读"))
        }
    }

    @Test fun searchFindsAMessageAndJumpsToIt() {
        val a = TestServer.newUser(); val b = TestServer.newUser()
        send(b, 1, a.id, "苹果派")
        // Thirty later messages push 苹果派 up, away from the newest entries at the bottom.
        for (i in 1..30) send(b, 1, a.id, "填充$i")
        openChat(a, 1, b.id, b.username).use {
            waitFor(hasText("填充30"))
            chatMenu("查找聊天记录")
            // The first editable node is the search field.
            rule.onAllNodes(hasSetTextAction())[0].performTextInput("苹果")
            rule.onNodeWithText("搜索").performClick()
            waitFor(hasText("苹果派"))
            rule.onNodeWithText("苹果派").performClick()
            // Choosing a result closes the search view; the chat must then show the found message.
            rule.onNodeWithText("搜索").assertDoesNotExist()
            waitFor(hasText("苹果派"))
            rule.onNodeWithText("苹果派").assertExists()
        }
    }

    @Test fun mentionPicksAGroupMember() {
        val a = TestServer.newUser(); val b = TestServer.newUser()
        val gname = "提醒群" + a.id
        val gid = group(b, gname, a)
        openChat(a, 2, gid, gname).use {
            rule.onNodeWithText("@").performClick()
            waitFor(hasText(b.username))
            rule.onNodeWithText(b.username).performClick()
            rule.onNodeWithText("发送").performClick()
            waitServer {
                // optLong(0) yields 0 when mentions is empty, so the check fails unless b's id is
                // the first mention.
                history(b, 2, gid).any { it.getString("content") == "@${b.username}" && it.getJSONArray("mentions").optLong(0) == b.id }
            }
        }
    }

    @Test fun remarkRenamesTheChat() {
        val a = TestServer.newUser(); val b = TestServer.newUser()
        befriend(a, b)
        send(b, 1, a.id, "hi")
        openChat(a, 1, b.id, b.username).use {
            chatMenu("设置备注")
            // The remark field starts with the peer's username, which picks it out among the
            // editable nodes.
            rule.onNode(hasSetTextAction() and hasText(b.username)).performTextReplacement("老王")
            rule.onNodeWithText("保存").performClick()
            waitServer {
                val r = TestServer.get("/message/recent", a.token).getJSONArray("data")
                (0 until r.length()).any { r.getJSONObject(it).getString("name") == "老王" }
            }
        }
    }

    @Test fun leaveGroupClosesTheChat() {
        val a = TestServer.newUser(); val b = TestServer.newUser()
        val gname = "退出群" + a.id
        val gid = group(b, gname, a)
        openChat(a, 2, gid, gname).use {
            chatMenu("退出群聊")
            rule.onNodeWithText("退出").performClick()
            // The 消息 tab label showing again means the chat screen closed.
            waitFor(hasText("消息"))
            val ms = TestServer.get("/group/members?id=$gid", b.token).getJSONArray("data")
            assertFalse((0 until ms.length()).any { ms.getJSONObject(it).getLong("id") == a.id })
        }
    }

    @Test fun failedSendShowsTheStateAndResends() {
        val a = TestServer.newUser(); val b = TestServer.newUser()
        val gname = "禁言群" + a.id
        val gid = group(b, gname, a)
        // mute_all 1 makes a's send fail; the group is unmuted further down before the resend.
        post(b, "/group/settings", JSONObject().put("group_id", gid).put("mute_all", 1))
        openChat(a, 2, gid, gname).use {
            type("禁言中")
            waitFor(hasContentDescription("发送失败"))
            post(b, "/group/settings", JSONObject().put("group_id", gid).put("mute_all", 0))
            // Tapping the failed bubble triggers the resend.
            rule.onNodeWithText("禁言中").performClick()
            waitServer { history(b, 2, gid).any { it.getString("content") == "禁言中" } }
            // The failure marker must also disappear from the screen.
            rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("发送失败")).fetchSemanticsNodes().isEmpty() }
        }
    }
}
