package com.cyvolin.chat

import androidx.compose.runtime.MutableState

class PayPwdInputHandler(private val payPwdDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Stored unfiltered. No length or digit rule is applied here.
        payPwdDelegate.value = it
    }
}
