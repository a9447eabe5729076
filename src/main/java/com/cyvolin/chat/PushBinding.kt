/*
 * Registers the signed-in user for push, reports the device model and push registration id to the
 * server, and sends filtered logcat output when no id has appeared.
 */
package com.cyvolin.chat

import android.os.Build
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun bindPush(logged: MutableState<Boolean>) {
    // Nothing is bound while logged out or while the user id is zero or negative.
    if (!logged.value || Api.myId <= 0) return
    Push.bind(Api.myId)
    runCatching {
        Api.bindJpush()
    }
    // Waits 12 seconds before reading the registration id, then sends the model and id joined by a
    // "|"; failures of either bind call are swallowed.
    delay(12000)
    val id = Push.registrationId
    runCatching {
        Api.bindJpush(Build.MODEL + "|" + id)
    }
    if (id.isBlank()) {
        // No registration id: send the recent push SDK log lines for diagnosis
        val log = runCatching {
            // Reads at most the last 800 log lines and keeps the last 120 push lines; any failure
            // gives an empty log.
            Runtime.getRuntime()
                .exec(arrayOf("logcat", "-d", "-v", "brief", "-t", "800"))
                .let { p -> try { p.inputStream.bufferedReader().use { it.readText() } } finally { p.destroy() } }
                .lineSequence().filter(PushLogFilter).toList().takeLast(120).joinToString("\n")
        }.getOrDefault("")
        runCatching {
            Api.pushDiag(log, id, Build.VERSION.RELEASE)
        }
    }
}
