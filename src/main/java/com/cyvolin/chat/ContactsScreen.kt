/*
 * Shows the contacts area: a searchable main list plus sub-pages for friend requests and groups,
 * chosen by a string state in ContactsScreen. ContactsScreen owns the friends, groups and requests
 * lists and fills them through loadAll. Sub-pages get these lists as parameters and call back
 * through onLoad or onDone, which launch loadAll in the screen's coroutine scope so the same state
 * is refreshed. Search filtering runs in memory on each recomposition, and friends are shown in
 * sorted sections by initial. RequestsPage and GroupsPage keep their own busy and message state
 * and pass it to click-handler objects.
 */
package com.cyvolin.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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

@Composable
fun ContactsScreen(onOpen: (Conv) -> Unit) {
    // Picks what is rendered: "add", "requests" and "groups" open sub-pages, and any other value
    // shows the main list. All state here is remembered at this level, so the lists survive
    // switching pages.
    var page by remember { mutableStateOf("main") }
    var friends by remember { mutableStateOf<List<Friend>>(emptyList()) }
    var groups by remember { mutableStateOf<List<Group>>(emptyList()) }
    var reqs by remember { mutableStateOf<List<FriendReq>>(emptyList()) }
    // Starts true so the empty-friends message stays hidden until the first load ends.
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf("") }
    var q by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // The Unit key runs the first load once while this screen stays composed; switching page does
    // not rerun it, so later refreshes come only from the sub-page callbacks.
    LaunchedEffect(Unit) { loadAll({loading=it},{err=it},{friends=it},{groups=it},{reqs=it}) }

    // Each refresh callback passes loadAll the same five setters, so a reload from a sub-page
    // updates the lists the main page shows. onDone first returns to the main page and then
    // reloads.
    when (page) {
        "add" -> AddFriendScreen(onBack={page="main"}, onDone={page="main"; scope.launch{loadAll({loading=it},{err=it},{friends=it},{groups=it},{reqs=it})}})
        "requests" -> RequestsPage(reqs, onBack={page="main"}, onLoad={scope.launch{loadAll({loading=it},{err=it},{friends=it},{groups=it},{reqs=it})}})
        "groups" -> GroupsPage(groups, onBack={page="main"}, onOpen=onOpen, onLoad={scope.launch{loadAll({loading=it},{err=it},{friends=it},{groups=it},{reqs=it})}})
        else -> {
            // ★ 搜索过滤
            val keyword = q.trim()
            // The true argument makes each match ignore case, and a friend passes if any of its
            // four fields contains the keyword. For example, "zh" matches a friend whose py is
            // "ZHANGSAN".
            val filtered = if (keyword.isEmpty()) friends
                else friends.filter {
                    it.name.contains(keyword, true) || it.nickname.contains(keyword, true)
                        || it.username.contains(keyword, true) || it.py.contains(keyword, true)
                }
            // Groups are matched on their name only.
            val fGroups = if (keyword.isEmpty()) groups else groups.filter { it.name.contains(keyword, true) }
            // Counts requests with status 0, the same status that RequestsPage treats as pending.
            val pendingCount = reqs.count { it.status == 0 }

            Column(modifier = Modifier.fillMaxSize().background(CBG)) {
                // 通讯录顶栏
                Row(modifier = Modifier.fillMaxWidth().background(CARD).padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("通讯录", color = CTXT, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // Shown during every loadAll, including refreshes started from sub-pages.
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
                            // The hint is drawn in the same Box beneath the text field, and only
                            // while q is empty.
                            if (q.isEmpty()) Text("搜索好友 / 群聊", color = CSUB, fontSize = 14.sp)
                            androidx.compose.foundation.text.BasicTextField(
                                value = q, onValueChange = { q = it }, singleLine = true,
                                textStyle = androidx.compose.ui.text.TextStyle(fontSize = 14.sp, color = CTXT),
                                modifier = Modifier.fillMaxWidth())
                        }
                        // The clear mark appears only while there is text, and tapping it empties
                        // q.
                        if (q.isNotEmpty()) Text("✕", color = CSUB, fontSize = 13.sp, modifier = Modifier.clickable { q = "" }.padding(4.dp))
                    }
                }
                // Only a failed friends load sets err. loadAll clears it at the start of each run.
                if (err.isNotEmpty()) Text(err, color = CRED, fontSize = 12.sp, modifier = Modifier.padding(12.dp))
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // ★ 功能入口（搜索时隐藏）
                    if (keyword.isEmpty()) {
                        item { addFriendHeader { page = it } }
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
                    // Appears only after loading ends, either for no friends at all or for no
                    // search matches.
                    if (filtered.isEmpty() && !loading) item { emptyFriends(keyword) }
                    // Friends with a blank initial go under "#". toSortedMap orders keys by string
                    // order, so initials "B", "#", "A" become sections "#", "A", "B".
                    val grouped = filtered.groupBy { if (it.initial.isBlank()) "#" else it.initial }
                    for ((initial, list) in grouped.toSortedMap()) {
                        item(key = "h$initial") { sectionHeader(initial) }
                        items(list, key = { "f${it.id}" }) { f -> friendRow(f, onOpen) }
                    }
                    item { Spacer(Modifier.height(20.dp)) }
                }
            }
        }
    }
}

// Loads friends, groups and requests one after another; only a friends failure is reported.
internal suspend fun loadAll(
    setLoading: (Boolean) -> Unit,
    setErr: (String) -> Unit,
    setFriends: (List<Friend>) -> Unit,
    setGroups: (List<Group>) -> Unit,
    setRequests: (List<FriendReq>) -> Unit
) {
    // Shows the spinner and clears any old error before the calls, so a successful reload removes
    // an earlier failure message.
    setLoading(true)
    setErr("")
    // When Api.friends throws, setFriends is not called and the previously loaded friends stay on
    // screen.
    try { setFriends(Api.friends()) } catch (e: Exception) {
        // A null exception message leaves only the prefix.
        setErr("好友加载失败：" + (e.message ?: ""))
    }
    // A failed groups or requests load is ignored, and the earlier list is kept.
    try { setGroups(Api.groups()) } catch (_: Exception) {}
    try { setRequests(Api.requests()) } catch (_: Exception) {}
    // Runs only after all three calls finish, so the spinner covers the whole sequence.
    setLoading(false)
}

/**
 * A small grey label spanning the full width, for titling a list section.
 */
@Composable
internal fun SectionTitle(t: String) {
    Text(
        t, color = CSUB, fontSize = 12.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, bottom = 4.dp)
    )
}

/**
 * A card-coloured bar with a back button. The title has weight 1, which pushes the optional action
 * to the right edge.
 */
@Composable
internal fun TopBar(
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
        Text(
            title, color = CTXT, fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f)
        )
        // With no action passed, nothing is drawn before the trailing spacer.
        action?.invoke()
        Spacer(Modifier.width(6.dp))
    }
}

// ===================== 新的朋友 =====================
@Composable
internal fun RequestsPage(
    list: List<FriendReq>,
    onBack: () -> Unit,
    onLoad: () -> Unit
) {
    // busy holds the id of the request being handled, or null. Only the row whose id equals it
    // shows the in-progress text instead of buttons.
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf<Long?>(null) }
    // The accept and reject actions receive this state, and its message is shown under the top
    // bar.
    val toast = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().background(CBG)) {
        TopBar("新的朋友", onBack)
        // A null toast hides the line. A message stays until the next accept or reject replaces it.
        toast.value?.let {
            Text(it, color = CBLUE, fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // With no requests, a notice is shown, and the bottom spacer item is still added.
            if (list.isEmpty()) {
                item {
                    Text("没有待处理的申请", color = CSUB, fontSize = 14.sp,
                        modifier = Modifier.padding(start = 16.dp, top = 24.dp))
                }
            }
            // Keying by id keeps each row's identity stable when onLoad changes the list.
            items(list, key = RequestIdSelector) { r ->
                Row(
                    Modifier.fillMaxWidth().background(CARD).padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AvatarBox(r.name, r.avatar, false, false, 42)
                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                        Text(r.name, color = CTXT, fontSize = 15.sp)
                        if (r.message.isNotBlank())
                            Text(r.message, color = CSUB, fontSize = 12.sp, maxLines = 2)
                    }
                    // Status 0 is pending; a handled request shows its outcome instead of buttons.
                    if (r.status != 0) {
                        // Status 1 shows the added label. Any other non-zero status, such as 2,
                        // shows the rejected label.
                        Text(if (r.status == 1) "已添加" else "已拒绝", color = CSUB, fontSize = 12.sp)
                    } else if (busy.value == r.id) {
                        Text("处理中…", color = CSUB, fontSize = 12.sp)
                    } else {
                        // The accept and reject handlers both get the request, scope, busy, onLoad
                        // and toast, so either one can mark the row busy and trigger a reload.
                        OutlinedButton(
                            onClick = AcceptRequestAction(r, scope, busy, onLoad, toast),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = CBLUE),
                            border = BorderStroke(1.dp, CBLUE),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                            modifier = Modifier.height(30.dp)
                        ) { Text("同意", fontSize = 12.sp) }
                        Spacer(Modifier.width(6.dp))
                        TextButton(
                            onClick = RejectRequestAction(r, scope, busy, onLoad, toast),
                            colors = ButtonDefaults.textButtonColors(contentColor = CRED)
                        ) { Text("拒绝", fontSize = 12.sp) }
                    }
                }
                // A thin divider drawn under every request row.
                Box(Modifier.fillMaxWidth().height(0.5.dp).background(CLINE))
            }
            item { Box(Modifier.height(30.dp)) }
        }
    }
}

/* ---------- 我的群聊页 ---------- */
@Composable
internal fun GroupsPage(list: List<Group>, onBack: () -> Unit, onOpen: (Conv) -> Unit, onLoad: () -> Unit) {
    val scope = rememberCoroutineScope()
    // createOpen controls the dialog, gname holds the typed name, busy blocks closing and buttons
    // during creation, and msg holds an error shown in the dialog.
    val createOpen = remember { mutableStateOf(false) }
    val gname = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().background(CBG)) {
        TopBar("我的群聊", onBack) {
            // The plus button's handler gets the name, message and open flags, the same three
            // values the empty-list item receives.
            IconButton(onClick = GroupsPageResetLambda(gname, msg, createOpen)) { Text("＋", color = CTXT, fontSize = 20.sp) }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // The empty-list content is built as an extension lambda and invoked with this item
            // scope as its receiver.
            if (list.isEmpty()) item { GroupsPageEmptyItem(gname, msg, createOpen).invoke(this) }
            // Items are addressed by index. The key function looks each id up in list through the
            // selector.
            items(list.size, key = GroupsItemKey(GroupIdSelector(), list)) { GroupsItemContent(list, onOpen).invoke(this, it) }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
    // The dialog is composed after the Column, so it shows over the page while createOpen is true.
    if (createOpen.value) {
        // Tapping outside or pressing back does nothing while busy, so the dialog cannot be closed
        // mid-request.
        AlertDialog(onDismissRequest = { if (!busy.value) createOpen.value = false },
            confirmButton = {
                TextButton(onClick = CreateGroupClick(scope, gname, busy, onLoad, onOpen, createOpen, msg),
                    enabled = !busy.value && gname.value.trim().isNotEmpty()) { CreateGroupButtonLabel(busy).invoke(this) }
            },
            dismissButton = { TextButton(onClick = GroupsCreateClose(createOpen), enabled = !busy.value) { Text("取消") } },
            title = { Text("创建群聊", fontSize = 16.sp) },
            text = {
                Column {
                    // The name handler receives both gname and msg, and the error line below shows
                    // whenever msg is not blank.
                    OutlinedTextField(value = gname.value, onValueChange = GroupNameInput(gname, msg), label = { Text("群聊名称", fontSize = 11.sp) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    if (msg.value.isNotBlank()) Text(msg.value, color = CRED, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                    Text("创建后可在群设置里邀请好友", color = CSUB, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp))
                }
            }
        )
    }
}
