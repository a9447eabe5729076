/*
 * Copies the typed text into payPwd unchanged, with no filtering or length check.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

class PayPwdInputHandler(private val payPwd: MutableState<String>) : (String) -> Unit {
    override fun invoke(input: String) {
        payPwd.value = input
    }
}
