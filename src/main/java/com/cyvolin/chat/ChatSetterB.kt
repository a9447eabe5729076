package com.cyvolin.chat

import androidx.compose.runtime.MutableState

/** 把选中的会话设到 state。 */
internal fun chatSetterB(chat: MutableState<Conv?>): (Conv) -> Unit = { chat.value = it }
