package com.cyvolin.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable

// Placeholder until the chat screen is joined (issue 4).
@Composable
fun ChatScreen(conv: Conv, onBack: () -> Unit) {}

internal fun toast(ctx: Context, s: String) {
    Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show()
}
