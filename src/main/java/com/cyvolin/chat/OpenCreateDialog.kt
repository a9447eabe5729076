/*
 * Click handler that opens the create-group dialog by setting createOpen to true; it changes no
 * other state.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class OpenCreateDialog(
    private val gname: MutableState<String>,
    private val msg: MutableState<String>,
    private val createOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
                                    createOpen.value = true
                                }
}
