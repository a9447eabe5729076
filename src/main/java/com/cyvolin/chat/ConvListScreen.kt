package com.cyvolin.chat

import androidx.compose.runtime.Composable

// Placeholder until the conversation list is joined (issue 3).
@Composable
fun ConvListScreen(onOpen: (Conv) -> Unit, onLogout: () -> Unit = {}) {}
