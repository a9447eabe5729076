/*
 * Wraps the dismiss callback so that it does nothing while the shared busy flag is set, for
 * example during a send.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class GroupInviteDismissAction(
    private val onDismiss: () -> Unit,
    private val busyState: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        if (!busyState.value) {
            onDismiss()
        }
    }
}
