/*
 * Counts whole seconds into the UI state while the stage stays connected; the first value, 1,
 * lands one second after start.
 */
package com.cyvolin.chat

import com.cyvolin.chat.CallCenter._ui
import kotlinx.coroutines.delay

// 接通后的本机计时。
internal suspend fun connectedTimer() {
  var elapsed = 0; delay(1000)
  while (_ui.value?.stage == "connected") { elapsed += 1; _ui.value = _ui.value?.copy(seconds = elapsed); delay(1000) }
}
