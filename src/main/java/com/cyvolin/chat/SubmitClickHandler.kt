package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the form state so the submit callback is one object. Each click reads the fields' current
 * values.
 */
class SubmitClickHandler(
    private val scope: CoroutineScope,
    private val amountDelegate: MutableState<String>,
    private val msgDelegate: MutableState<String>,
    private val payPwdDelegate: MutableState<String>,
    private val busyDelegate: MutableState<Boolean>,
    private val onSent: () -> Unit,
    private val onClose: () -> Unit,
    private val chatType: Int,
    private val toId: Long,
    private val group: Boolean,
    private val countDelegate: MutableState<String>,
    private val blessingDelegate: MutableState<String>,
) : () -> Unit {
    /**
     * The argument order must match submitRedPacket, since several arguments share a type and a
     * swap would still compile.
     */
    override fun invoke() = submitRedPacket(
        scope,
        amountDelegate, msgDelegate, payPwdDelegate, busyDelegate, onSent, onClose,
        chatType, toId, group, countDelegate, blessingDelegate,
    )
}
