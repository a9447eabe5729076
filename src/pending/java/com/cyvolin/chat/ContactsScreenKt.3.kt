package com.cyvolin.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

private val CBLUE = Color(0xFF3C7DF6)

@Composable
private fun TopBar(
    title: String,
    onBack: () -> Unit,
    action: (@Composable () -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(CARD)
            .padding(horizontal = 6.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack, modifier = Modifier.size(40.dp)) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "back",
                tint = CTXT
            )
        }
        // weight(1f) takes the leftover width, pushing the optional action to the right edge.
        Text(
            title, color = CTXT, fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f)
        )
        action?.invoke()
        // The 6dp trailing gap is added whether or not an action is given.
        Spacer(Modifier.width(6.dp))
    }
}

// ===================== 新的朋友 =====================
@Composable
private fun RequestsPage(
    list: List<FriendReq>,
    onBack: () -> Unit,
    onHandled: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Holds the id of the request whose call is still pending. Only that row swaps its buttons for
    // the "处理中…" label. Null means no call is in flight.
    var busy by remember { mutableStateOf<Long?>(null) }
    var toast by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().background(CBG)) {
        TopBar("新的朋友", onBack)
        // An empty toast hides the line. A message stays until the next accept replaces it.
        if (toast.isNotEmpty()) {
            Text(toast, color = CBLUE, fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // The placeholder appears only for an empty list. The bottom spacer is still added
            // after it.
            if (list.isEmpty()) {
                item {
                    Text("没有待处理的申请", color = DIM, fontSize = 14.sp,
                        modifier = Modifier.padding(start = 16.dp, top = 24.dp))
                }
            }
            // Keying by id keeps each row's identity stable when onHandled changes the list.
            items(list, key = { it.id }) { r ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    Avatar(r.peerName)
                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                        Text(r.peerName, color = CTXT, fontSize = 15.sp)
                        if (r.reason.isNotBlank())
                            Text(r.reason, color = DIM, fontSize = 12.sp, maxLines = 2)
                    }
                    if (busy == r.id) {
                        Text("处理中…", color = DIM, fontSize = 12.sp)
                    } else {
                        // 同意
                        OutlinedButton(
                            onClick = {
                                busy = r.id
                                scope.launch {
                                    val rr = action(r.id, "accept")
                                    // Cleared before the result is checked, so the buttons come
                                    // back whether the call succeeded or failed.
                                    busy = null
                                    // An error_code of 0 counts as success. Any other code shows
                                    // error_msg, or a generic message when error_msg is empty.
                                    if (rr.error_code == 0) {
                                        toast = "已同意 ✓"; onHandled()
                                    } else toast = rr.error_msg.ifEmpty { "操作失败" }
                                }
                            },
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = CGREEN),
                            border = BorderStroke(1.dp, CGREEN),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                            modifier = Modifier.height(30.dp)
                        ) { Text("同意", fontSize = 12.sp) }
                        Spacer(Modifier.width(6.dp))
                        // 丢弃
                        TextButton(
                            onClick = {
                                busy = r.id
                                scope.launch {
                                    // The reject result is not inspected. onHandled runs and no
                                    // toast is set, whatever the call returned.
                                    action(r.id, "reject")
                                    busy = null; onHandled()
                                }
                            },
                            colors = ButtonDefaults.textButtonColors(contentColor = CRED)
                        ) { Text("丢弃", fontSize = 12.sp) }
                    }
                }
                // A 0.5dp divider is drawn under every request row, including the last one.
                Box(Modifier.fillMaxWidth().height(0.5.dp).background(CDIV))
            }
            item { Box(Modifier.height(30.dp)) }
        }
    }
}
