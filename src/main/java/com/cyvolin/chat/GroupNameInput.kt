/*
 * Text-change handler that stores at most 64 characters of the group name and clears the message.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class GroupNameInput(
    private val gname: MutableState<String>,
    private val msg: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(input: String) {

        gname.value = input.take(64)
        msg.value = ""
    }
}
