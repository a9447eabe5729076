package com.cyvolin.chat

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun MemberActionSheet(
    ma: Member, info: MutableState<GroupInfo?>, scope: CoroutineScope,
    memberAction: MutableState<Member?>, gid: Long, ctx: Context,
    members: MutableState<List<Member>>, loading: MutableState<Boolean>,
    confirmKick: MutableState<Member?>,
) {
    Column(Modifier.padding(bottom = 24.dp), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Text("${ma.name}（${ma.id}）", fontSize = 15.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp))
        HorizontalDivider(color = PLINE)
        // Until group info loads, myRole is 0, which hides the admin toggle.
        val myRole = info.value?.myRole ?: 0
        val isMemberAdmin = ma.role == 2
        // A myRole of 1 can toggle any member; a myRole of 2 sees the item only for members whose
        // role is not 2.
        if (myRole >= 1 && (!isMemberAdmin || myRole == 1)) {
            GMSheetItem(if (isMemberAdmin) "取消管理员" else "设为管理员") {
                // want is read before the sheet is cleared, so the toast and request use the
                // member's role as shown.
                val want = !isMemberAdmin; memberAction.value = null
                scope.launch {
                    // A thrown exception becomes a failure with "网络错误"; a blank server message
                    // falls back to "操作失败".
                    val (ok, msg) = runCatching { Api.groupAdmin(gid, ma.id, want) }.getOrElse { Pair(false, "网络错误") }
                    toast(ctx, if (ok) (if (want) "已设为管理员" else "已取消管理员") else msg.ifBlank { "操作失败" })
                    // The group is reloaded only on success.
                    if (ok) reload(gid, info, members, loading)
                }
            }
        }
        // Removal only closes the sheet and hands the member to confirmKick.
        GMSheetItem("移出群聊", color = GM_RED) { memberAction.value = null; confirmKick.value = ma }
        GMSheetItem("取消") { memberAction.value = null }
    }
}

@Composable
private fun GMSheetItem(
    label: String, color: Color = Color.Unspecified,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(label, fontSize = 15.sp, fontWeight = FontWeight.Normal, color = color)
    }
    HorizontalDivider(color = PLINE, thickness = 0.5.dp)
}
