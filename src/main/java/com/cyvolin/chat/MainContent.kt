/*
 * Chooses the top-level screen from three pieces of remembered state: the login flag, the open
 * conversation and the selected tab. The login screen comes first, an open conversation replaces
 * the tabbed scaffold, and otherwise the bottom bar switches between three tab screens. Side work
 * runs in LaunchedEffects: a one-time permission request and cache cleanup, socket and push
 * binding keyed on login, routing of external open requests, and the message sound. Back presses
 * close the chat before returning to tab 0, and an active call adds a full-screen or minimized
 * call view.
 */
package com.cyvolin.chat

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 主内容：决定显示登录页 / 会话列表 / 聊天页，并请求通知权限。 */
@Composable
fun ChatContent(activity: MainActivity) {
    // Starts from whether a non-blank token already exists, so a saved session skips the login screen.
    val logged = remember { mutableStateOf(!Api.token.isNullOrBlank()) }
    // Delegated, so writes through loggedIn change the same state object that MainContent hands on
    // to the logout actions.
    var loggedIn by logged
    val chat = remember { mutableStateOf<Conv?>(null) }
    var currentConv by chat
    val tabState = remember { mutableStateOf(0) }
    var tab by tabState
    val scope = rememberCoroutineScope()

    // 通知权限
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }
    // Runs once on first composition; the result callback is empty, so a denial is simply ignored.
    LaunchedEffect(Unit) {
        requestNotificationPermission(activity, notifLauncher)
    }

    LaunchedEffect(loggedIn) {
        // Keyed on loggedIn, so it reruns on every login or logout and connects or disconnects to
        // match.
        TokenSyncEffect(loggedIn)
    }

    // 外部打开请求：路由到对应聊天
    val open by activity.openReq
    // Reruns on each new request; loadRequestedConv sets openReq back to null, which restarts this
    // effect with null and returns at once.
    LaunchedEffect(open) {
        loadRequestedConv(open, activity, chat)
    }
    LaunchedEffect(Unit) { CleanupEffect() }
    // 前台新消息提示音
    LaunchedEffect(Unit) { messageListenerEffect() }
    // 未接来电提示；打开聊天后收起
    val missed = remember { mutableStateOf<JSONObject?>(null) }
    collectMissedCalls(missed)
    LaunchedEffect(currentConv) { if (currentConv != null) missed.value = null }

    // 返回键：先退出聊天页，再回到第一个标签
    BackHandler(enabled = currentConv != null) { currentConv = null }
    // Enabled only when no chat is open and the tab is not 0, so at most one of the two handlers
    // is active for a press.
    BackHandler(enabled = currentConv == null && tab != 0) { tab = 0 }

    if (!loggedIn) {
        LoginScreen(onDone = { loggedIn = true })
    } else if (currentConv != null) {
        // The !! is needed because a delegated property cannot be smart-cast; the branch condition
        // has just checked that it is non-null.
        ChatScreen(conv = currentConv!!, onBack = { currentConv = null })
    } else {
        Scaffold(
            topBar = { missed.value?.let { MissedCallText(it.optInt("count"), it.optString("nickname")) } },
            bottomBar = { MainBottomBar(selected = tab, onSelect = { tab = it }) },
            containerColor = PCARD,
        ) { pad ->
            MainContent(pad, tabState, chat, scope, activity, logged)
        }
    }
    // 通话浮层：全屏通话页，或缩小后的通话条
    val callUi by CallCenter.ui.collectAsState()
    // Collected as state, so a new call UI value recomposes here; minimized picks the small bar
    // over the full call screen.
    callUi?.let { if (CallCenter.minimized) MiniCallBar(it) else CallScreen(it) }
}

/**
 * Shows the selected tab inside the scaffold padding: 0 is the conversation list, 1 is contacts,
 * and any other value is MineScreen.
 */
@Composable
private fun MainContent(
    pad: PaddingValues,
    tab: MutableState<Int>,
    chat: MutableState<Conv?>,
    scope: CoroutineScope,
    activity: MainActivity,
    logged: MutableState<Boolean>,
) {
    // 不在“消息”标签时，他人发来的新消息直接计入底栏未读（在时由会话列表计算）
    if (tab.value != 0) LaunchedEffect(Unit) {
        // Only messages whose from_id differs from the user's own id count, and each one adds one,
        // e.g. an unread total of 3 becomes 4.
        SocketMgr.messages.collect { if (it.optLong("from_id") != Api.myId) SocketMgr.setUnread(SocketMgr.unreadTotal + 1) }
    }
    Box(modifier = Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when (tab.value) {
            0 -> {
                // Remembered so the same select callback instance is passed to the screen on each
                // recomposition.
                val onSelect = remember { chatSetter(chat) }
                // The second callback logs out when the account is signed in elsewhere.
                ConvListScreen(onSelect, logoutAction(scope, activity, logged))
            }
            1 -> {
                val onSelect = remember { chatSetter(chat) }
                ContactsScreen(onSelect)
            }
            else -> {
                MineScreen(logoutAction(scope, activity, logged))
            }
        }
    }
}

/** 底部三个标签；“消息”上显示未读总数。 */
@Composable
fun MainBottomBar(selected: Int, onSelect: (Int) -> Unit) {
    NavigationBar(containerColor = PBAR) {
        // The badge appears only for a positive total and is capped in text, e.g. 42 shows "42"
        // and 150 shows "99+".
        NavigationBarItem(selected = selected == 0, onClick = { onSelect(0) }, label = { Text("消息") }, icon = {
            BadgedBox(badge = { if (SocketMgr.unreadTotal > 0) Badge { Text(if (SocketMgr.unreadTotal > 99) "99+" else "${SocketMgr.unreadTotal}") } }) {
                Icon(Icons.Filled.Chat, null)
            }
        })
        NavigationBarItem(selected = selected == 1, onClick = { onSelect(1) }, label = { Text("通讯录") }, icon = { Icon(Icons.Filled.Contacts, null) })
        NavigationBarItem(selected = selected == 2, onClick = { onSelect(2) }, label = { Text("我") }, icon = { Icon(Icons.Filled.Person, null) })
    }
}

/** 登录后连接 socket 并绑定推送，登出后断开。 */
internal suspend fun TokenSyncEffect(loggedIn: Boolean) {
    // The call centre is wired only after a login; a logout just disconnects the socket.
    if (loggedIn) connectSocket() else SocketMgr.disconnect()
    if (loggedIn) wireCallCenter()
    // Gets a new state holding the flag, and bindPush returns at once when it is false.
    bindPush(mutableStateOf(loggedIn))
}

/** 启动时清理上次发送视频留在缓存里的临时文件。 */
internal suspend fun CleanupEffect() {
    // Deletes the whole "vid" folder under the cache directory off the main thread; a failed
    // delete is not reported.
    withContext(Dispatchers.IO) { File(AppCtx.ctx.cacheDir, "vid").deleteRecursively() }
}
