/*
 * Reloads conversations and then friends in a coroutine on the given scope, keeping refreshing
 * true for the whole run.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RefreshAction(
  val scope: CoroutineScope,
  val refreshing: MutableState<Boolean>,
  val loading: MutableState<Boolean>,
  val convs: MutableState<List<Conv>>,
  val err: MutableState<String>,
  val friends: MutableState<List<Friend>>,
) : () -> Unit {
  override fun invoke() {
    scope.launch {
      refreshing.value = true
      loadConvs(loading, convs, err, true)
      // Friends are updated only when the request succeeds; failures are ignored
      runCatching { Api.friends() }.onSuccess { friends.value = it }
      // Cleared only after both loads have finished, because the friends request runs only once
      // loadConvs has returned.
      refreshing.value = false
    }
  }
}
