package com.cyvolin.chat

import androidx.compose.runtime.Composable

// Placeholder until the chat screen is joined (issue 4).
@Composable
fun ChatScreen(conv: Conv, onBack: () -> Unit) {}
