/*
 * Exercises the login screen against the test server with three cases: registering, logging in
 * with an account made over HTTP, and a rejected password. TestServer.launch starts the activity
 * with no session. After signing in, a test waits for the 消息 tab and then asks the server or Api
 * which account holds the session.
 */
package com.cyvolin.chat

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Types into the fields found by their label text. performTextInput appends, so this relies on
     * empty fields from a fresh launch.
     */
    private fun fill(user: String, pass: String) {
        rule.onNodeWithText("账号").performTextInput(user)
        rule.onNodeWithText("密码").performTextInput(pass)
    }

    @Test fun registerLogsInAndNextLaunchSkipsLogin() {
        TestServer.launch().use {
            rule.onNodeWithText("登录已有账号").assertExists()
            rule.onNodeWithText("还没有账号？立即注册").performClick()
            // The suffix is nanoTime mod 10^8, at most eight digits. For example, 123456789012
            // gives reg56789012, so the name varies between runs.
            val name = "reg" + System.nanoTime() % 100000000
            fill(name, "secret1")
            rule.onNodeWithText("注册并登录").performClick()
            rule.waitUntil(15_000) { rule.onAllNodes(hasText("消息")).fetchSemanticsNodes().isNotEmpty() }
            // Api.token is the session the app kept after registering, and the profile it opens
            // must carry the new name.
            val me = TestServer.get("/user/profile", Api.token)
            assertEquals(name, me.getJSONObject("data").getString("username"))
        }
        // The session is saved: a second launch opens the shell directly.
        ActivityScenario.launch(MainActivity::class.java).use {
            // This launch went through no login step, so 消息 proves the registered session was
            // stored.
            rule.onNodeWithText("消息").assertExists()
            rule.onNodeWithText("登录已有账号").assertDoesNotExist()
        }
    }

    @Test fun loginWithServerAccount() {
        val u = TestServer.newUser()
        TestServer.launch().use {
            fill(u.username, u.password)
            rule.onNodeWithText("登录").performClick()
            rule.waitUntil(15_000) { rule.onAllNodes(hasText("消息")).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(u.id, Api.myId)
        }
    }

    @Test fun wrongPasswordShowsServerMessage() {
        val u = TestServer.newUser()
        TestServer.launch().use {
            fill(u.username, "wrong-pass")
            rule.onNodeWithText("登录").performClick()
            // The server's own error text is shown, and the login screen stays.
            rule.waitUntil(15_000) { rule.onAllNodes(hasText("用户名或密码错误")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("登录已有账号").assertExists()
        }
    }
}
