/*
 * Bundles the red-packet form's state holders, callbacks and target into a no-argument click
 * handler. Invoking it forwards every stored value to submitRedPacket.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class SubmitClickHandler(
    private val scope: CoroutineScope,
    private val amountState: MutableState<String>,
    private val errState: MutableState<String>,
    private val paypwdState: MutableState<String>,
    private val sendingState: MutableState<Boolean>,
    private val onSent: () -> Unit,
    private val onClose: () -> Unit,
    private val chatType: Int,
    private val toId: Long,
    private val group: Boolean,
    private val countState: MutableState<String>,
    private val blessingState: MutableState<String>,
) : () -> Unit {
    /**
     * Passes the MutableState holders themselves rather than their current values.
     */
    override fun invoke() = submitRedPacket(
        scope,
        amountState, errState, paypwdState, sendingState, onSent, onClose,
        chatType, toId, group, countState, blessingState,
    )
}
