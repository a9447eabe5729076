/*
 * Callable that clears the shared selected-member state by setting it to null.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

private class MemberActionDismiss(
    private val memberAction: MutableState<Member?>
) : () -> Unit {
    override fun invoke() {
        memberAction.value = null
    }
}
