package com.cyvolin.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

private val CRED = Color(0xFFF04C4C)

/* ---------- 我的群聊页 ---------- */
@Composable
private fun GroupsPage(list: List<Group>, onBack: () -> Unit, onOpen: (Conv) -> Unit, onRefresh: () -> Unit) {
    val scope = rememberCoroutineScope()
    var createOpen by remember { mutableStateOf(false) }
    var gname by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().background(getCBG())) {
        TopBar("我的群聊", onBack) {
            // Clears the old name and error so the dialog never opens with stale input.
            IconButton(onClick = { gname = ""; msg = ""; createOpen = true }) { Text("", fontSize = 18.sp) }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // The empty-state row also opens the create dialog.
            if (list.isEmpty()) item { Box(Modifier.fillMaxWidth().clickable { gname = ""; msg = ""; createOpen = true }.padding(40.dp), Alignment.Center) { Text("暂无群聊", color = getCSUB(), fontSize = 12.sp) } }
            items(list, key = { it.id }) { g ->
                Row(Modifier.fillMaxWidth().clickable { onOpen(groupToConv(g)) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Avatar(g.name, null, 44.dp)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(g.name, color = getCTXT(), fontSize = 15.sp)
                        // A blank announcement falls back to the member count.
                        Text(g.announcement.ifBlank { "${g.member_count} 人" }, color = getCSUB(), fontSize = 11.sp, maxLines = 1)
                    }
                    Text("›", color = getCSUB(), fontSize = 18.sp)
                }
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
    if (createOpen) {
        // Outside taps are ignored while a request is in flight, like the disabled cancel button.
        AlertDialog(onDismissRequest = { if (!busy) createOpen = false },
            confirmButton = {
                TextButton(onClick = { if (gname.trim().isEmpty()) { msg = "Enter a group name" } else scope.launch {
                    busy = true; msg = ""
                    val token = currentChatToken()
                    // With no token nothing is sent and no message is shown; the dialog just stays
                    // open.
                    if (token.isNotEmpty()) {
                        val body = JSONObject().put("name", gname).put("description", "").toString()
                        val r = httpPost("$CHAT_HTTP/api/chat/groups", body, token)
                        // Reset before the result is checked, so the dialog can be edited or
                        // dismissed again after an error.
                        busy = false
                        // A blank error means success; any other text stays in the open dialog and
                        // is shown under the field.
                        msg = parseApiError(r)
                        if (msg.isBlank()) {
                            // A non-JSON response or one without an id falls back to 0, so
                            // creation still counts as done but no chat is opened.
                            val id = runCatching { JSONObject(r).optLong("id", 0) }.getOrDefault(0)
                            // Captured before gname is cleared below, because the opened
                            // conversation needs the typed name.
                            val name = gname
                            createOpen = false
                            gname = ""
                            onRefresh()
                            // Only a positive id opens the new group; the list is refreshed either
                            // way.
                            if (id > 0) {
                                onOpen(Conv(id, null, name, name, "", "", currentChatPassword(), "group", false, "", 0, null))
                            }
                        }
                    } else { busy = false }
                } }, enabled = !busy && gname.trim().isNotEmpty()) { Text(if (busy) "创建中…" else "创建") }
            },
            dismissButton = { TextButton(onClick = { createOpen = false }, enabled = !busy) { Text("取消") } },
            title = { Text("创建群聊", fontSize = 16.sp) },
            text = {
                Column {
                    OutlinedTextField(value = gname, onValueChange = { gname = it; msg = "" }, label = { Text("群聊名称", fontSize = 11.sp) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    if (msg.isNotBlank()) Text(msg, color = CRED, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                    Text("创建后可在群设置里邀请好友", color = getCSUB(), fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp))
                }
            }
        )
    }
}
