/*
 * Waits 2.5 s, then runs an update check and stores any result it returns in the given state.
 */
package com.cyvolin.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun updateCheckEffect(context: Context, updState: MutableState<UpdateChecker.Info?>) {
    delay(2500)
    // An exception or a null result returns early, leaving updState unchanged.
    val info = runCatching { UpdateChecker.check(context) }.getOrNull() ?: return
    updState.value = info
}
