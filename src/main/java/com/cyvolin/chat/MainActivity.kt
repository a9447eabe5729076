/*
 * Hosts the Compose UI and links lifecycle to sync. onStart and onStop set the shared foreground
 * flag and, if a token exists, run start or stop sync on an IO scope. onCreate initialises the app
 * pieces and renders ChatContent with scaled fonts. Push intents land in openReq.
 */
package com.cyvolin.chat

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Latest Push.fromIntent result, replaced on cold start and on every new intent; composition
     * can observe it.
     */
    val openReq = mutableStateOf<Pair<Int, Long>?>(null)
    private val ioScope = CoroutineScope(Dispatchers.IO)

    override fun onStart() {
        super.onStart()
        // 进入前台：已登录时在 IO 线程同步
        foreground = true
        if (!Api.token.isNullOrBlank()) ioScope.launch { SyncEngine.syncOnStart() }
    }

    override fun onStop() {
        super.onStop()
        foreground = false
        // Same token check as onStart, so no stop sync is launched while logged out.
        if (!Api.token.isNullOrBlank()) ioScope.launch { SyncEngine.syncOnStop() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCtx.ctx = applicationContext
        // 后台线程探测主机，失败忽略
        Thread { runCatching { Api.ensureHost() } }.start()
        Api.load(this)
        UI.init(applicationContext)
        Push.init(applicationContext)
        openReq.value = Push.fromIntent(intent)   // 冷启动：从启动 intent 带入的目标会话
        setContent {
            UI.init(applicationContext)
            // 按 UI.fontScale 额外缩放字体
            val density = LocalDensity.current
            // Recomputed only when UI.fontScale changes; e.g. system fontScale 1.15 × UI.fontScale
            // 1.2 gives 1.38.
            val scaled = remember(UI.fontScale) {
                Density(density.density, density.fontScale * UI.fontScale)
            }
            CompositionLocalProvider(LocalDensity provides scaled) { ChatContent(this) }
        }
    }

    /** App 已在运行时收到新的 intent。 */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later getIntent calls return this intent instead of the launch one.
        setIntent(intent)
        openReq.value = Push.fromIntent(intent)
    }

    companion object {
        /** 当前是否在前台可见 */
        @Volatile var foreground = false
    }
}
