/*
 * Renders a group-add icon button inside a row; tapping it sets the shared addOpen state to true.
 */
package com.cyvolin.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AddButtonContent(private val addOpen: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        // remember keeps one click lambda across recompositions instead of allocating a new one
        // each time.
        IconButton(onClick = remember { { addOpen.value = true } }) { Icon(Icons.Default.GroupAdd, "发起群聊") }
    }
}
