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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// ================================================================
// 通讯录主页 + 搜索栏
// ================================================================
internal val CBLUE = Color(0xFF3C7DF6)
private val CRED = Color(0xFFF04C4C)

@Composable
fun ContactsScreen(onOpen: (Conv) -> Unit) {
    var page by remember { mutableStateOf("main") }
    var friends by remember { mutableStateOf<List<Friend>>(emptyList()) }
    var groups by remember { mutableStateOf<List<Group>>(emptyList()) }
    var reqs by remember { mutableStateOf<List<FriendReq>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf("") }
    var q by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Runs once while this screen stays composed. Switching between sub-pages keeps it composed,
    // so returning to "main" does not reload; the add, requests and groups pages trigger loadAll
    // themselves.
    LaunchedEffect(Unit) { loadAll({loading=it},{err=it},{friends=it},{groups=it},{reqs=it}) }

    when (page) {
        "add" -> AddFriendScreen(onBack={page="main"}, onDone={page="main"; scope.launch{loadAll({loading=it},{err=it},{friends=it},{groups=it},{reqs=it})}})
        "requests" -> RequestsPage(reqs, onBack={page="main"}, onLoad={scope.launch{loadAll({loading=it},{err=it},{friends=it},{groups=it},{reqs=it})}})
        "groups" -> GroupsPage(groups, onBack={page="main"}, onOpen=onOpen, onLoad={scope.launch{loadAll({loading=it},{err=it},{friends=it},{groups=it},{reqs=it})}})
        else -> {
            // ★ 搜索过滤
            val keyword = q.trim()
            // The query is trimmed, so a whitespace-only query counts as empty and shows every
            // friend, while the clear button still appears because q itself is untrimmed.
            val filtered = if (keyword.isEmpty()) friends
                else friends.filter {
                    // Matching ignores case and checks the name, nickname, username and py fields,
                    // so any one hit keeps the friend.
                    it.name.contains(keyword, true) || it.nickname.contains(keyword, true)
                        || it.username.contains(keyword, true) || it.py.contains(keyword, true)
                }
            val fGroups = if (keyword.isEmpty()) groups else groups.filter { it.name.contains(keyword, true) }
            // Only requests with status 0 count toward the pending badge.
            val pendingCount = reqs.count { it.status == 0 }

            Column(modifier = Modifier.fillMaxSize().background(CBG)) {
                // 通讯录顶栏
                Row(modifier = Modifier.fillMaxWidth().background(CARD).padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("通讯录", color = CTXT, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    if (loading) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = CBLUE, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("＋", color = CTXT, fontSize = 24.sp, modifier = Modifier.clickable { page = "add" }.padding(horizontal = 6.dp))
                }
                // ★ 搜索输入框
                Row(modifier = Modifier.fillMaxWidth().background(CARD).padding(horizontal = 12.dp).padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Row(modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(Color(0xFFF1F2F5)).padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Search, contentDescription = null, tint = CSUB, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Box(modifier = Modifier.weight(1f)) {
                            // The placeholder sits under the text field in the same Box and
                            // disappears as soon as q has any character.
                            if (q.isEmpty()) Text("搜索好友 / 群聊", color = CSUB, fontSize = 14.sp)
                            androidx.compose.foundation.text.BasicTextField(
                                value = q, onValueChange = { q = it }, singleLine = true,
                                textStyle = androidx.compose.ui.text.TextStyle(fontSize = 14.sp, color = CTXT),
                                modifier = Modifier.fillMaxWidth())
                        }
                        if (q.isNotEmpty()) Text("✕", color = CSUB, fontSize = 13.sp, modifier = Modifier.clickable { q = "" }.padding(4.dp))
                    }
                }
                if (err.isNotEmpty()) Text(err, color = CRED, fontSize = 12.sp, modifier = Modifier.padding(12.dp))
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // ★ 功能入口（搜索时隐藏）
                    if (keyword.isEmpty()) {
                        item { searchHeader { page = it } }
                        item { pendingHeader(pendingCount) { page = it } }
                        item { groupsHeader({ groups }) { page = it } }
                        item { Spacer(Modifier.height(8.dp)) }
                    }
                    // ★ 搜索模式下：先显示匹配的群聊
                    if (fGroups.isNotEmpty() && keyword.isNotEmpty()) {
                        item { groupsSectionHeader(fGroups) }
                        items(fGroups, key = { "g${it.id}" }) { g -> groupRow(g, onOpen) }
                    }
                    // 好友
                    item { friendsSectionHeader(keyword, filtered, friends) }
                    // This is suppressed while loading so the empty message does not appear before
                    // the first load finishes.
                    if (filtered.isEmpty() && !loading) item { emptyFriends(keyword) }
                    // Friends with a blank initial are gathered under "#". toSortedMap orders keys
                    // by string comparison, and '#' sorts before letters, so initials "B", "#",
                    // "A" list as "#", "A", "B".
                    val grouped = filtered.groupBy { if (it.initial.isBlank()) "#" else it.initial }
                    for ((initial, list) in grouped.toSortedMap()) {
                        // LazyColumn keys must be unique across all items. The "h", "f" and "g"
                        // prefixes keep a header, a friend and a group with the same id or letter
                        // from colliding.
                        item(key = "h$initial") { sectionHeader(initial) }
                        items(list, key = { "f${it.id}" }) { f -> friendRow(f, onOpen) }
                    }
                    item { Spacer(Modifier.height(20.dp)) }
                }
            }
        }
    }
}
