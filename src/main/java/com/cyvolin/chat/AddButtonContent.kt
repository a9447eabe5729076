package com.cyvolin.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.remember

internal class AddButtonContent(private val addOpen: androidx.compose.runtime.MutableState<Boolean>) {
    @androidx.compose.runtime.Composable
    fun androidx.compose.foundation.layout.RowScope.Content() {
        // remember keeps one click lambda across recompositions, bound to the addOpen given at
        // first composition.
        IconButton(onClick = remember { { addOpen.value = true } }) { Icon(Icons.Default.GroupAdd, "发起群聊") }
    }
}
