package com.cyvolin.chat

import androidx.compose.runtime.Composable

// Placeholder until the contacts tab is joined (issue 6); delete this file then.
@Composable
fun ContactsScreen(onOpen: (Conv) -> Unit) {}
