/*
 * Callback that resets the viewer state to an empty string rather than to null.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class ClearViewerAction(
    private val viewerState: MutableState<String?>
) : () -> Unit {
    override fun invoke() { viewerState.value = "" }
}
