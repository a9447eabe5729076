/*
 * Builds the conversation screen: a search row with an add button, an error line, a
 * pull-to-refresh list of conversations followed by matching friends, and dialogs for the
 * long-press menu, the clear confirmation, group creation and the forced logout notice. Every
 * piece of screen state is a remembered MutableState created in ConvListScreen and passed into
 * small action classes, so the dialogs and the list read and write the same holders. loadConvs
 * fetches the recent list, orders it with sort and publishes the unread total. Search filtering is
 * recomputed on each composition from the trimmed query, and ConvItemContent draws each row by
 * index from the filtered list.
 */
package com.cyvolin.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** 会话列表：搜索会话与好友、长按菜单（置顶 / 免打扰 / 清空 / 删除）、“+”建群、被踢下线提示。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConvListScreen(onOpen: (Conv) -> Unit, onLogout: () -> Unit = {}) {
    // Scope bound to this composition, so the reload launched on ON_START and anything the action
    // classes start with it is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val convs = remember { mutableStateOf<List<Conv>>(emptyList()) }
    // Starts true so the spinner replaces the list until the first load ends.
    val loading = remember { mutableStateOf(true) }
    // Empty means no error line, because the error Text below is shown only when this is not
    // blank.
    val err = remember { mutableStateOf("") }
    val refreshing = remember { mutableStateOf(false) }
    val q = remember { mutableStateOf("") }
    // A non-null value opens the long-press menu for that conversation, and null closes it.
    val sheetFor = remember { mutableStateOf<Conv?>(null) }
    // Like sheetFor, a non-null value opens the clear confirmation for that conversation.
    val confirmClear = remember { mutableStateOf<Conv?>(null) }
    val addOpen = remember { mutableStateOf(false) }
    val friends = remember { mutableStateOf<List<Friend>>(emptyList()) }
    // A non-null reason shows a dialog with an empty onDismissRequest, so only its button can
    // close it.
    val kicked = remember { mutableStateOf<String?>(null) }

    // Friends are requested only after the LoadConvsBlock call returns, so conversations take
    // priority on entry.
    LaunchedEffect(Unit) {
        LoadConvsBlock(loading, convs, err)()
        // A failed friends request is ignored: friends keeps its previous value and no error is
        // shown.
        runCatching { Api.friends() }.onSuccess { friends.value = it }
    }
    // Each collector gets its own LaunchedEffect so a long-running collect cannot keep the other
    // from starting.
    LaunchedEffect(Unit) { SocketMgr.messages.collect(ConvMessageCollector(this, convs, loading, err, friends)) }
    LaunchedEffect(Unit) { SocketMgr.kicked.collect(KickedCollector(kicked)) }
    // 回到前台：重新拉取会话，行与未读总数都跟服务器一致（进入时的 ON_START 不算，首次加载已在拉）
    val shown = remember { mutableStateOf(false) }
    // The reload is launched and not awaited. shown is remembered, so it resets if the screen
    // leaves composition and returns.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { if (shown.value) scope.launch { reloadConvs(loading, convs, err) } else shown.value = true }

    // Trimming makes a query of only spaces act as empty, so all conversations show and no friends
    // do, while the clear icon still shows because it checks the untrimmed q.
    val kw = q.value.trim()
    // Case-insensitive match on name or last message; a query "ab" keeps a conversation named
    // "Abc".
    val shownConvs = if (kw.isEmpty()) convs.value
        else convs.value.filter { it.name.contains(kw, true) || it.last.contains(kw, true) }
    // A friend matches if any of name, nickname, username or py contains the query, ignoring case.
    val matchFriends = if (kw.isEmpty()) emptyList()
        else friends.value.filter { f -> listOf(f.name, f.nickname, f.username, f.py).any { it.contains(kw, true) } }

    Column(Modifier.fillMaxSize().background(PBG)) {
        Row(
            Modifier.fillMaxWidth().background(PCARD).padding(start = 12.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // trailingIcon is null for an empty query, so the clear button appears only once
            // something is typed.
            OutlinedTextField(
                value = q.value, onValueChange = remember { QueryChangeAction(q) },
                placeholder = { Text("搜索") }, singleLine = true, modifier = Modifier.weight(1f),
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                trailingIcon = if (q.value.isEmpty()) null else {
                    { IconButton(onClick = remember { QueryClearAction(q) }) { Icon(Icons.Filled.Close, "清除") } }
                },
            )
            // AddButtonContent is remembered once with addOpen and its Content is drawn at the end
            // of the search row.
            with(remember { AddButtonContent(addOpen) }) { Content() }
        }
        // The error line sits above the list and stays visible while the list or spinner updates
        // below it.
        if (err.value.isNotBlank()) Text(err.value, color = Color(0xFFF04C4C), fontSize = 12.sp, modifier = Modifier.padding(12.dp, 6.dp))
        // RefreshAction receives refreshing as well as the list and friends holders, and is
        // rebuilt on each composition.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = RefreshAction(scope, refreshing, loading, convs, err, friends),
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // While loading is true the whole list is swapped for a centred spinner, so a
            // non-quiet reload hides the rows.
            if (loading.value) CircularProgressIndicator(Modifier.align(Alignment.Center))
            else LazyColumn(Modifier.fillMaxSize(), content = ConvListContent(shownConvs, matchFriends, onOpen, sheetFor, convs, kw))
        }
    }

    // 长按菜单
    sheetFor.value?.let { sf ->
        AlertDialog(
            onDismissRequest = SheetDismissAction(sheetFor),
            title = { Text(sf.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            text = {
                Column {
                    // sf is the conversation captured when the menu opened, so the labels reflect
                    // its pinned and muted flags at that moment.
                    TextButton(onClick = TogglePinned(sf, scope, sheetFor, loading, convs, err)) { Text(if (sf.pinned) "取消置顶" else "置顶聊天") }
                    TextButton(onClick = ToggleMuted(sf, scope, sheetFor, loading, convs, err)) { Text(if (sf.muted) "取消免打扰" else "消息免打扰") }
                    // Receives both sheetFor and confirmClear, the two holders that decide whether
                    // the menu or the confirmation is on screen.
                    TextButton(onClick = OpenClearConfirm(sf, sheetFor, confirmClear)) { Text("清空聊天记录") }
                    // HideConv gets the same list, loading and error holders as the toggles, plus
                    // the menu's conversation.
                    TextButton(onClick = HideConv(scope, sheetFor, convs, sf, loading, err)) { Text("删除", color = Color(0xFFF04C4C)) }
                    deleteConvHint()
                }
            },
            confirmButton = { TextButton(onClick = SheetDismissAction(sheetFor)) { Text("取消") } },
        )
    }
    // 清空聊天记录确认
    confirmClear.value?.let { cc ->
        AlertDialog(
            onDismissRequest = ConfirmClearDismissAction(confirmClear),
            title = { Text("清空聊天记录") },
            text = { Text("确定清空与「${cc.name}」的聊天记录吗？") },
            confirmButton = { TextButton(onClick = ClearConvAction(scope, confirmClear, convs, cc, loading, err)) { Text("清空") } },
            dismissButton = { TextButton(onClick = ConfirmClearDismissAction(confirmClear)) { Text("取消") } },
        )
    }
    // “+”：发起群聊
    if (addOpen.value) {
        // These holders are remembered inside the addOpen branch, so they leave composition when
        // the dialog closes and each opening starts with an empty name, not busy and no message.
        val gname = remember { mutableStateOf("") }
        val busy = remember { mutableStateOf(false) }
        val msg = remember { mutableStateOf("") }
        // onCreated is rebuilt on every composition of the dialog and handed to CreateGroupClick
        // below.
        val onCreated = CloseAddAndReload(scope, addOpen, loading, convs, err)
        AlertDialog(
            onDismissRequest = DismissAddOpen(addOpen),
            title = { Text("发起群聊") },
            text = {
                Column {
                    // GroupNameInput receives msg as well as gname, so typing can change the
                    // message under the field.
                    OutlinedTextField(value = gname.value, onValueChange = GroupNameInput(gname, msg), label = { Text("群聊名称") }, singleLine = true)
                    if (msg.value.isNotBlank()) Text(msg.value, color = Color(0xFFF04C4C), fontSize = 12.sp)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = CreateGroupClick(scope, gname, busy, onCreated, onOpen, addOpen, msg),
                    enabled = !busy.value && gname.value.isNotBlank(),
                ) { CreateGroupButtonLabel(busy).invoke(this) }
            },
            dismissButton = { TextButton(onClick = DismissAddOpen(addOpen)) { Text("取消") } },
        )
    }
    // 账号在其他设备登录
    kicked.value?.let { reason ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("下线通知") },
            text = { Text(reason) },
            confirmButton = { AckButton(remember(onLogout) { AckAction(onLogout) }) },
        )
    }
}

/** 拉取最近会话：置顶在前、再按时间倒序；同时更新底栏未读总数。quiet 时不显示加载圈。 */
internal suspend fun loadConvs(loading: MutableState<Boolean>, convs: MutableState<List<Conv>>, err: MutableState<String>, quiet: Boolean) {
    // quiet only skips turning the spinner on; loading is still set false after either outcome.
    if (!quiet) loading.value = true
    // On failure convs keeps its old value and err gets the prefix plus the message, or the prefix
    // alone when the message is null. The unread total is summed over the unsorted list, which
    // gives the same sum.
    runCatching { Api.recent() }
        .onSuccess { convs.value = sort(it); err.value = ""; SocketMgr.setUnread(it.sumOf { c -> c.unread }) }
        .onFailure { err.value = "加载失败：" + (it.message ?: "") }
    loading.value = false
}

/**
 * true sorts above false, so pinned rows come first, newest time first within each group: pinned
 * at 50, unpinned at 200 and pinned at 100 become pinned 100, pinned 50, unpinned 200.
 */
internal fun sort(l: List<Conv>): List<Conv> = l.sortedWith(compareByDescending<Conv> { it.pinned }.thenByDescending { it.time })

/**
 * Per-item key and content type for the lazy list; the distinct "conv" and "friend" types let the
 * list reuse a row's composition only for an item of the same kind.
 */
internal val ConvKey: ((Conv) -> Any)? = { it.key }
internal val ConvContentType: (Conv) -> Any? = { "conv" }
internal val FriendKey: ((Friend) -> Any)? = FriendKeyLambda
internal val FriendContentType: (Friend) -> Any? = { "friend" }

/**
 * Turns a per-item key function into the index-based form, reading items at the given index; the
 * index must lie within items.
 */
internal class ConvKeyAt(private val key: (Conv) -> Any, private val items: List<Conv>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}

/**
 * The same index-based adapter for content type.
 */
internal class ConvContentTypeAt(private val contentType: (Conv) -> Any?, private val items: List<Conv>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}

/** 打开搜到的好友：已有会话就用它（带着未读等），否则新建一个私聊会话。 */
internal class FriendRowOpen(
    private val onOpen: (Conv) -> Unit,
    private val f: Friend,
    private val convs: MutableState<List<Conv>>,
) : () -> Unit {
    override fun invoke() {
        // Finds the first conversation with chatType 1 whose peerId is this friend's id.
        val c = convs.value.find { it.chatType == 1 && it.peerId == f.id }
        // Without such a conversation it falls back to FriendOpenLambda, the handler friendRow in
        // the contacts list also uses.
        if (c != null) onOpen(c) else FriendOpenLambda(onOpen, f)()
    }
}

internal val LINE: Color @Composable get() = PLINE

/** 会话行：头像、名称、最后一条、时间、未读数、免打扰；点击打开，长按弹出菜单。 */
@OptIn(ExperimentalFoundationApi::class)
internal fun ConvItemContent(list: List<Conv>, onOpen: (Conv) -> Unit, sheetFor: MutableState<Conv?>): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val c = list[i]
    Row(
        Modifier.fillMaxWidth().background(if (c.pinned) PBG else PCARD)
            .combinedClickable(onClick = { onOpen(c) }, onLongClick = { sheetFor.value = c })
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Avatar is 46 in size, larger than the 42 used by the contact rows.
        AvatarBox(c.name, c.avatar, false, c.online, 46)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the name take the leftover width and end in an ellipsis, keeping
                // the time at the right edge.
                Text(c.name, color = PTXT, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Text(convTime(c.time), color = PSUB, fontSize = 11.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The last message takes the leftover width so the mute icon and badge stay at the
                // right edge.
                Text(c.last, color = PSUB, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                if (c.muted) Icon(Icons.Filled.NotificationsOff, "免打扰", tint = PSUB, modifier = Modifier.size(14.dp))
                // No badge at zero unread; 150 unread shows "99+", 7 shows "7".
                if (c.unread > 0) Badge(Modifier.padding(start = 4.dp)) { Text(if (c.unread > 99) "99+" else "${c.unread}") }
            }
        }
    }
    HorizontalDivider(modifier = Modifier.padding(start = 74.dp), thickness = 0.5.dp, color = LINE)
}

/**
 * Shows hour and minute for a time on the current day and month and day otherwise, with the
 * current day taken from the device clock and default time zone.
 */
private fun convTime(ms: Long): String {
    // Zero or negative times show no time text at all.
    if (ms <= 0) return ""
    val today = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date())
    // Comparing full yyyyMMdd strings means the same month and day in another year still counts as
    // a different day.
    val pattern = if (SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date(ms)) == today) "HH:mm" else "MM-dd"
    return SimpleDateFormat(pattern, Locale.CHINA).format(Date(ms))
}

@Composable
internal fun FriendsHeader() {
    // Background is applied before padding, so PBG fills the whole padded strip behind the title.
    Text("联系人", color = PSUB, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().background(PBG).padding(16.dp, 6.dp))
}

@Composable
internal fun EmptyConvsMessage(q: String) {
    // The 80dp top padding pushes the message well below the search row.
    Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
        Text(if (q.isEmpty()) "暂无会话" else "没有找到“$q”相关的结果", color = PSUB, fontSize = 13.sp)
    }
}

@Composable
internal fun ConvListSpacer() {
    // Leaves 24dp of blank space after the last item.
    Spacer(Modifier.height(24.dp))
}
