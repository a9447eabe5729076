package com.cyvolin.chat

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/** 主内容：决定显示登录页 / 会话列表 / 聊天页，并请求通知权限。 */
@Composable
fun MainContent(activity: MainActivity) {
    // Starts from whether a token already exists, so a saved session skips the login screen.
    var loggedIn by remember { mutableStateOf(Api.token != null) }
    var currentConv by remember { mutableStateOf<Conv?>(null) }
    var tab by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    // 通知权限
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }
    LaunchedEffect(Unit) {
        PermissionRequestEffect(activity, notifLauncher)
    }

    // Keyed on loggedIn, so both login and logout re-run the token sync.
    LaunchedEffect(loggedIn) {
        TokenSyncEffect(loggedIn)
    }

    // 外部打开请求：路由到对应聊天
    val open by activity.openReq
    // Keyed on open, so each new external request re-runs routing and can replace the open chat.
    LaunchedEffect(open) {
        OpenRequestEffect(open, activity) { currentConv = it }
    }
    LaunchedEffect(Unit) { CleanupEffect() }

    // 返回键：先退出聊天页，再回到第一个标签
    BackHandler(enabled = currentConv != null) { currentConv = null }
    // Only one handler is enabled at a time because they test opposite currentConv states. Back
    // closes a chat first, then returns to tab 0.
    BackHandler(enabled = currentConv == null && tab != 0) { tab = 0 }

    if (!loggedIn) {
        LoginScreen(onLogin = { loggedIn = true })
    } else if (currentConv != null) {
        // The !! holds because this branch is reached only when currentConv is non-null.
        ChatScreen(conv = currentConv!!, onBack = { currentConv = null })
    } else {
        Scaffold(
            bottomBar = { MainBottomBar(selected = tab, onSelect = { tab = it }) },
            containerColor = PCARD,
        ) { pad ->
            Column(modifier = Modifier.padding(pad).fillMaxSize()) {
                // Tab 0 is the conversation list. Any other value shows the Me screen.
                if (tab == 0) {
                    ConvListScreen(onOpen = { currentConv = it })
                } else {
                    MeScreen(activity = activity, scope = scope, onLogout = { loggedIn = false })
                }
            }
        }
    }
}
