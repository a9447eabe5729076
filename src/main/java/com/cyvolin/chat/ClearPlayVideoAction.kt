/*
 * Callback that resets the video state to an empty string rather than to null.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class ClearPlayVideoAction(
    private val playVideoState: MutableState<String?>
) : () -> Unit {
    override fun invoke() { playVideoState.value = "" }
}
