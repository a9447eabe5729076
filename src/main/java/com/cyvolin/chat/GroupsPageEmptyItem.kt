/*
 * Item shown when the groups page has no groups: a centered column with a notice in CSUB and a
 * clickable create link in CBLUE. Tapping the link runs OpenCreateDialog, which sets createOpen to
 * true so the create dialog can appear. The three state objects are passed straight through to
 * that handler.
 */
package com.cyvolin.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class GroupsPageEmptyItem(
    private val gname: MutableState<String>,
    private val msg: MutableState<String>,
    private val createOpen: MutableState<Boolean>
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                                // The 40dp top padding pushes the notice down from the top edge of
                                // the list.
                                Text("还没有加入群聊", color = CSUB, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(0.dp, 40.dp, 0.dp, 0.dp))
                                // remember has no keys, so the handler is built once and reused
                                // across recompositions of this item.
                                val createTap = remember { OpenCreateDialog(gname, msg, createOpen) }
                                Text("＋ 创建群聊", color = CBLUE, fontSize = 15.sp, modifier = Modifier.padding(vertical = 16.dp).clickable(onClick = createTap))
                            }
    }
}
