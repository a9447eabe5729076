/*
 * Section heading above the groups the user owns or manages in the forward list.
 */
package com.cyvolin.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Set apart by PSUB color at 12sp, with a 14dp start inset.
 */
internal val forwardGroupsTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "群聊（仅我管理/群主）",
        modifier = Modifier.padding(start = 14.dp, top = 12.dp, bottom = 4.dp),
        color = PSUB,
        fontSize = 12.sp
    )
}
