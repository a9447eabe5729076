/*
 * Renders the create button's label, switching its text while busy is true so a pending request
 * shows on the button.
 */
package com.cyvolin.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CreateGroupButtonLabel(
    private val busy: MutableState<Boolean>
) {
    @Composable
    fun invoke(scope: RowScope) {
        Text(if (busy.value) "创建中…" else "创建")
    }
}
