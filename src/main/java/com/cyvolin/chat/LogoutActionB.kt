package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 登出 */
internal fun logoutActionB(scope: CoroutineScope, activity: MainActivity, logged: MutableState<Boolean>): () -> Unit = {
    Push.unbind()
    scope.launch { unbindJpushQuietly() }
    Api.logout(activity)
    logged.value = false
}
