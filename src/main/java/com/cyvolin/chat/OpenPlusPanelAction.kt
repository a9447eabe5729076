/*
 * Sets plusOpen to true; this class never sets it back.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class OpenPlusPanelAction(
    private val plusOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { plusOpen.value = true }
}
