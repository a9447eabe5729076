/*
 * Sets the shared editing state back to 0, the value that neither the name tap (1) nor the
 * introduction tap (2) uses.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class CancelEditAction(
    private val editing: MutableState<Int>,
) : () -> Unit {
  override operator fun invoke() {
    editing.value = 0
      }
  }
