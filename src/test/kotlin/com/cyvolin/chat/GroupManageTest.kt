/*
 * Drives the group management screen end to end under Robolectric and checks each UI action
 * against the test server's HTTP view of the group. Each test creates fresh users and a group over
 * HTTP. It then stores the owner's or a member's session in the app's preferences, launches
 * straight into that group's chat, and opens management through the 更多 menu. Helpers wait on node
 * text with timeouts instead of fixed sleeps. Results are confirmed twice: first by a toast or
 * screen text, then by querying /group/info or /group/members as a user.
 */
package com.cyvolin.chat

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// A phone-sized screen: the management screen's bottom buttons sit below its content.
@Config(qualifiers = "h900dp")
@RunWith(AndroidJUnit4::class)
class GroupManageTest {
    /**
     * An empty rule launches no activity, so each test starts its own scenario through openChat
     * and closes it with use.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Creates the group as owner and returns data.id. The owner is not in user_ids yet is counted
     * as a member, so a group made with b and c shows 3人.
     */
    private fun group(owner: TestServer.User, name: String, vararg members: TestServer.User): Long =
        TestServer.post("/group/create", JSONObject().put("name", name).put("user_ids", JSONArray(members.map { it.id })), owner.token)
            .getJSONObject("data").getLong("id")
    private fun info(u: TestServer.User, gid: Long) = TestServer.get("/group/info?id=$gid", u.token).getJSONObject("data")
    /**
     * Looks up uid in the member list as u sees it and returns its role. It returns null once the
     * user is no longer listed, which is how kicks and leaves are checked.
     */
    private fun role(u: TestServer.User, gid: Long, uid: Long): Int? {
        val a = TestServer.get("/group/members?id=$gid", u.token).getJSONArray("data")
        return (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getLong("id") == uid }?.getInt("role")
    }

    /** Logged in as [me], launched with the push extra that opens group [gid]'s chat. */
    private fun openChat(me: TestServer.User, gid: Long, title: String): ActivityScenario<MainActivity> {
        TestServer.url
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // clear() drops any earlier test's session, and commit() writes synchronously, so the
        // activity reads this token and uid when it launches.
        ctx.getSharedPreferences("vline", 0).edit().clear().putString("token", me.token).putLong("uid", me.id).commit()
        // chat_type 2 is paired here with a group id in the Push.EXTRA payload, and the launch is
        // then expected to show that group's title.
        val extra = JSONObject().put("peer_id", gid).put("chat_type", 2).toString()
        val sc = ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra(Push.EXTRA, extra))
        waitFor(title)
        return sc
    }
    private fun has(t: String) = rule.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Every text wait gives up after 15 s, and Compose's waitUntil then throws, which fails the
     * test.
     */
    private fun waitFor(t: String) = rule.waitUntil(15_000) { has(t) }
    private fun waitUntil(cond: () -> Boolean) = rule.waitUntil(15_000, cond)
    /**
     * Waits for the text, then taps the last matching node. A label shown more than once, such as
     * a name in a header and in a row, still resolves to one target.
     */
    private fun click(t: String) { waitFor(t); rule.onAllNodes(hasText(t)).onLast().performClick() }
    private fun openManage() {
        rule.onNodeWithContentDescription("更多").performClick()
        click("群聊管理")
        // Allows 40 s, longer than every other wait here, for the screen to show 邀请&退出 before any
        // step acts on it.
        rule.waitUntil(40_000) { has("邀请&退出") }
    }
    private fun edit(row: String, text: String) {
        click(row)
        // performTextReplacement replaces the field's whole content, so the dialog's prefilled
        // value needs no clearing first.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(text)
        rule.onNodeWithText("确定").performClick()
    }
    /** Taps [name]'s member cell until its sheet offers [item] (the list reloads after a change). */
    private fun memberItem(name: String, item: String) {
        // Each attempt opens the sheet, waits for its 取消, and returns true if item is offered.
        // Otherwise it closes the sheet so the next attempt starts from the list. Example: right
        // after 设为管理员, a sheet opened from the stale list may lack 取消管理员, so the loop retries
        // until the reloaded list offers it or 15 s pass.
        waitUntil { click(name); waitFor("取消"); has(item).also { if (!it) rule.onNodeWithText("取消").performClick() } }
        click(item)
    }
    // The app posts toasts to the main looper; idling runs them.
    private fun toast(t: String) = waitUntil { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == t }

    /**
     * Owner path: each change is confirmed in the UI, and mostly also on the server, before the
     * next one starts.
     */
    @Test fun ownerRenamesSetsAnnouncementAndSetting() {
        val a = TestServer.newUser(); val b = TestServer.newUser()
        val gid = group(a, "管理群" + a.id, b)
        openChat(a, gid, "管理群" + a.id).use {
            openManage()
            edit("群名称", "新群名" + a.id)
            toast("已修改")
            waitFor("新群名" + a.id)
            edit("设置群公告", "明天开会")
            toast("已保存")
            waitFor("查看")
            // The announcement is read back from /group/info, so the check covers more than the
            // dialog's local state.
            assertEquals("明天开会", info(a, gid).getString("announcement"))
            // The third switch is "@全员提醒" (allowAtAll, off by default); it stays on after reopening.
            rule.onAllNodes(isToggleable())[2].performClick()
            // Polls the server until the switch's write lands, so the reopen below reads the
            // stored value.
            waitUntil { info(a, gid).getJSONObject("settings").getInt("allowAtAll") == 1 }
            rule.onAllNodes(hasContentDescription("返回")).onLast().performClick()
            // Waits until the management screen is really gone, so openManage reopens and reloads
            // it instead of finding the old one.
            waitUntil { !has("邀请&退出") }
            openManage()
            rule.onAllNodes(isToggleable())[2].assertIsOn()
        }
    }

    @Test fun ownerInvitesMakesAdminKicksAndDisbands() {
        val a = TestServer.newUser(); val b = TestServer.newUser("bb"); val c = TestServer.newUser("cc"); val d = TestServer.newUser("dd")
        // Requests go in both directions between a and d; the invite list then offers d.username,
        // which the test taps.
        TestServer.post("/friend/request", JSONObject().put("to_id", d.id), a.token)
        TestServer.post("/friend/request", JSONObject().put("to_id", a.id), d.token)
        val gid = group(a, "大群" + a.id, b, c)
        openChat(a, gid, "大群" + a.id).use {
            openManage()
            waitFor("3人")
            click("邀请&退出")
            click(d.username)
            // The confirm label carries the number selected, here one.
            click("1人 确定")
            toast("已邀请 1 人")
            waitFor("4人")
            memberItem(b.username, "设为管理员")
            // The server reports role 2 after 设为管理员 and role 0 after 取消管理员, as these waits expect.
            waitUntil { role(a, gid, b.id) == 2 }
            memberItem(b.username, "取消管理员")
            waitUntil { role(a, gid, b.id) == 0 }
            memberItem(c.username, "移出群聊")
            // Kicking needs a second confirmation in its own dialog.
            click("踢出")
            toast("已踢出")
            waitFor("3人")
            assertEquals(null, role(a, gid, c.id))
            // Disbanding closes the screen and the chat; the group is gone.
            click("退出并解散该群")
            click("确定解散")
            waitFor("暂无会话")
            rule.onNodeWithText("大群" + a.id).assertDoesNotExist()
            rule.onNodeWithContentDescription("更多").assertDoesNotExist()
            // a is a fresh user whose only group was this one, so an empty list shows the disband
            // reached the server.
            assertEquals(0, TestServer.get("/group/list", a.token).getJSONArray("data").length())
        }
    }

    @Test fun memberCannotRenameOrKickButLeaves() {
        val a = TestServer.newUser(); val b = TestServer.newUser("bb"); val c = TestServer.newUser("cc")
        val gid = group(a, "成员群" + a.id, b, c)
        openChat(b, gid, "成员群" + a.id).use {
            openManage()
            edit("群名称", "改不了")
            toast("只有群主或管理员可以操作")
            // The refusal leaves the rename dialog open, so it is still found by its title and
            // then closed with 取消.
            rule.onNodeWithText("修改群名").assertExists()
            rule.onNodeWithText("取消").performClick()
            click(c.username)
            waitFor("取消")
            // 取消 was waited for, so the sheet is open and these absences are not a timing gap.
            rule.onNodeWithText("移出群聊").assertDoesNotExist()
            rule.onNodeWithText("设为管理员").assertDoesNotExist()
            rule.onNodeWithText("取消").performClick()
            click("退出群聊")
            click("退出")
            waitFor("暂无会话")
            rule.onNodeWithText("成员群" + a.id).assertDoesNotExist()
            // After leaving, b no longer appears in a's view of the members, so role returns null.
            assertEquals(null, role(a, gid, b.id))
        }
    }
}
