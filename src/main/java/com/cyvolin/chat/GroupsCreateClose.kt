/*
 * Callback that closes the create view by setting createOpen to false.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class GroupsCreateClose(private val createOpen: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {

        createOpen.value = false
    }
}
