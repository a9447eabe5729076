package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 登出 */
internal fun logoutAction(scope: CoroutineScope, activity: MainActivity, logged: MutableState<Boolean>): () -> Unit = {
    Push.unbind()
    // The server unbind needs the token, so the session is cleared only after it.
    scope.launch {
        unbindJpushQuietly()
        Api.logout(activity)
        logged.value = false
    }
}
