/*
 * Resets the group-creation inputs by clearing gname and msg before setting createOpen to true, so
 * creation always starts from empty fields.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class GroupsPageResetAltLambda(
    private val gname: MutableState<String>,
    private val msg: MutableState<String>,
    private val createOpen: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() { gname.value = ""; msg.value = ""; createOpen.value = true }
}
