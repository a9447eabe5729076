package com.cyvolin.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Builds one tappable row per member; a tap passes the member to MentionMemberAction along with the
 * mention, text and panel states.
 */
internal class MemberListContent(
    private val membersState: MutableState<List<Member>>,
    private val mentionModeState: MutableState<Boolean>,
    private val textState: MutableState<String>,
    private val mentionIdsState: MutableState<List<Long>>,
    private val showMembersState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    /**
     * Rows come from the membersState list read on each run.
     */
    override fun invoke(listScope: LazyListScope) {
        val list: List<Member> = membersState.value
        listScope.itemsIndexed(list) { _, mem ->
            // The click handler is rebuilt only when the member changes
            val onClick = remember(mem) { MentionMemberAction(mem, mentionModeState, textState, mentionIdsState, showMembersState) }
            Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                AvatarBox(mem.name, mem.avatar, false, mem.online, 38)
                Spacer(Modifier.width((10.dp)))
                // weight(1f) gives the name the leftover width, keeping any role badge at the
                // right edge.
                Text(mem.name, color = PTXT, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // Only roles 1 and 2 get a badge; any other role value shows no label.
                if (mem.role == 1) Text("群主", color = Color(0xFFF5A623), fontSize = 11.sp)
                else if (mem.role == 2) Text("管理员", color = Color(0xFF4C8BF5), fontSize = 11.sp)
            }
        }
    }
}
