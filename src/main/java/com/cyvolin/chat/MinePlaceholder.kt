package com.cyvolin.chat

import androidx.compose.runtime.Composable

// Placeholder until the Me tab is joined (issue 8); delete this file then.
@Composable
fun MineScreen(onLogout: () -> Unit) {}
