/*
 * Renders a full-screen management dialog for one group id, along with the member action and
 * invite dialogs it opens. GroupManageScreen keeps all screen state in remembered MutableState
 * holders. It passes those holders themselves to the top-level reload, saveName, saveAnn and
 * MemberActionSheet, so their writes from coroutines recompose the screen. Group info and members
 * come in through reload, which runs on first load and again after each successful change.
 * Settings switches instead update info locally first and restore it on failure. The edit, kick,
 * disband and leave dialogs are driven by nullable or boolean state: setting it opens a dialog and
 * clearing it closes it.
 */
package com.cyvolin.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the actions for one tapped member, chosen from the viewer's myRole in info and the
 * member's role. A null info counts as myRole 0, which hides both conditional items and leaves
 * only cancel. Every item first sets memberAction to null, which removes the enclosing Dialog in
 * GroupManageScreen. The admin toggle runs on the screen's scope, so its coroutine keeps running
 * after this sheet has left composition, and it reloads info and members on success.
 */
@Composable
private fun MemberActionSheet(
    member: Member, info: MutableState<GroupInfo?>, scope: CoroutineScope,
    memberAction: MutableState<Member?>, gid: Long, ctx: Context,
    members: MutableState<List<Member>>, loading: MutableState<Boolean>,
    confirmKick: MutableState<Member?>,
) {
    Column(Modifier.padding(bottom = 24.dp), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Text("${member.name}（${member.id}）", fontSize = 15.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp))
        HorizontalDivider(color = PLINE)
        val myRole = info.value?.myRole ?: 0
        val isMemberAdmin = member.role == 2
        // A myRole of 1 can toggle any member but the owner; a myRole of 2 sees the item only for
        // members whose role is not 2.
        if (myRole >= 1 && member.role != 1 && (!isMemberAdmin || myRole == 1)) {
            GMSheetItem(if (isMemberAdmin) "取消管理员" else "设为管理员") {
                // want is the opposite of the member's current state: a role-2 member gives want =
                // false, which is a request to drop the admin role.
                val want = !isMemberAdmin; memberAction.value = null
                scope.launch {
                    // Any thrown exception becomes (false, network-error text). A blank server
                    // message on failure falls back to a generic text in the toast.
                    val (ok, msg) = runCatching { Api.groupAdmin(gid, member.id, want) }.getOrElse { Pair(false, "网络错误") }
                    toast(ctx, if (ok) (if (want) "已设为管理员" else "已取消管理员") else msg.ifBlank { "操作失败" })
                    if (ok) reload(gid, info, members, loading)
                }
            }
        }
        // Removal only closes the sheet and hands the member to confirmKick. The owner removes
        // anyone but the owner, an admin only role-0 members, nobody oneself.
        if (member.id != Api.myId && ((myRole == 1 && member.role != 1) || (myRole != 0 && member.role == 0)))
            GMSheetItem("移出群聊", color = GM_RED) { memberAction.value = null; confirmKick.value = member }
        GMSheetItem("取消") { memberAction.value = null }
    }
}

/**
 * One full-width tappable row of the action sheet, followed by a thin divider. With
 * Color.Unspecified the Text keeps its default colour unless a colour such as GM_RED is passed.
 */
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

/**
 * Fixed accent used for the checked switch track and thumb colours below. GM_RED is internal and
 * so can be used across the module.
 */
private val GM_BLUE = Color(0xFF3B7BF6)
internal val GM_RED = Color(0xFFE53935)

private val GM_BG: Color @Composable get() = PBG
private val GM_CARD: Color @Composable get() = PCARD
private val GM_TXT: Color @Composable get() = PTXT
private val GM_SUB: Color @Composable get() = PSUB

/**
 * Fetches group info and then the member list, one after the other, and writes each into the
 * shared state. A failed info call leaves info null, so the screen shows "-" and all switches off.
 * A failed member call leaves an empty list, and neither error is reported. loading is only ever
 * set to false, here, so the spinner shows just until the first reload ends and later reloads
 * refresh content in place.
 */
internal suspend fun reload(gid: Long, info: MutableState<GroupInfo?>, members: MutableState<List<Member>>, loading: MutableState<Boolean>) {
    info.value = runCatching { Api.groupInfo(gid) }.getOrNull()
    members.value = runCatching { Api.members(gid) }.getOrDefault(emptyList())
    loading.value = false
}

/**
 * Saves the trimmed draft as the group name in a coroutine. A draft of only spaces becomes empty,
 * shows a toast and returns before busy is set, so the editor stays open. busy disables the
 * confirm button and blocks outside dismissal while the request runs, and it is cleared before the
 * result is handled. On success editing goes back to 0, which closes the editor, and reload brings
 * in the new name.
 */
internal fun saveName(
    scope: CoroutineScope, draftState: MutableState<String>, ctx: Context, busyState: MutableState<Boolean>, gid: Long,
    editingState: MutableState<Int>, info: MutableState<GroupInfo?>, members: MutableState<List<Member>>, loading: MutableState<Boolean>,
) {
    // These delegated locals read and write through the passed holders, so the assignments below
    // change the caller's state.
    var busy by busyState; var editing by editingState; val draft by draftState
    val s = draft.trim()
    if (s.isEmpty()) { toast(ctx, "群名不能为空"); return }
    busy = true
    scope.launch {
        val (ok, msg) = runCatching { Api.groupUpdate(gid, name = s) }.getOrDefault(false to "网络错误")
        busy = false
        if (ok) { editing = 0; toast(ctx, "已修改"); reload(gid, info, members, loading) } else toast(ctx, msg.ifBlank { "修改失败" })
    }
}

/**
 * Follows the same flow as saveName for the announcement, but an empty trimmed draft is not
 * rejected and is sent like any other text. Only the ann argument is passed to groupUpdate.
 */
internal fun saveAnn(
    scope: CoroutineScope, draftState: MutableState<String>, busyState: MutableState<Boolean>, gid: Long,
    editingState: MutableState<Int>, ctx: Context, info: MutableState<GroupInfo?>, members: MutableState<List<Member>>, loading: MutableState<Boolean>,
) {
    var busy by busyState; var editing by editingState; val draft by draftState
    val s = draft.trim()
    busy = true
    scope.launch {
        val (ok, msg) = runCatching { Api.groupUpdate(gid, ann = s) }.getOrDefault(false to "网络错误")
        busy = false
        if (ok) { editing = 0; toast(ctx, "已保存"); reload(gid, info, members, loading) } else toast(ctx, msg.ifBlank { "保存失败" })
    }
}

/**
 * Full-screen management UI for group gid. onClose is wired to the back button and to dismissing
 * the outer dialog. onGone is called only after a successful disband or leave.
 */
@Composable
fun GroupManageScreen(gid:Long, onClose:()->Unit, onGone:()->Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each piece of state is kept both as a holder (xState), for passing to the top-level helpers,
    // and as a delegated var for local reads and writes. Both refer to the same MutableState.
    val infoState = remember { mutableStateOf<GroupInfo?>(null) }
    var info by infoState
    val membersState = remember { mutableStateOf<List<Member>>(emptyList()) }
    var members by membersState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    // Opening an editor first copies the current value into draft, so cancelling discards edits
    // without touching info.
    val editingState = remember { mutableStateOf(0) } // 0none 1name 2ann
    var editing by editingState
    val draftState = remember { mutableStateOf("") }
    var draft by draftState
    val memberActionState = remember { mutableStateOf<Member?>(null) }
    var memberAction by memberActionState

    var inviteOpen by remember { mutableStateOf(false) }
    var confirmDisband by remember { mutableStateOf(false) }
    var confirmLeave by remember { mutableStateOf(false) }
    val confirmKickState = remember { mutableStateOf<Member?>(null) }
    var confirmKick by confirmKickState

    // These local wrappers bind ctx, gid and this screen's holders, so code inside the screen
    // calls them without arguments. Each one delegates to the top-level function of the same name.
    fun toast(msg: String) = toast(ctx, msg)

    suspend fun reload() = reload(gid, infoState, membersState, loadingState)

    fun saveName() = saveName(scope, draftState, ctx, busyState, gid, editingState, infoState, membersState, loadingState)

    fun saveAnn() = saveAnn(scope, draftState, busyState, gid, editingState, ctx, infoState, membersState, loadingState)

    // Optimistically applies the setting and rolls back if the server rejects it
    fun toggleSetting(key: String, v: Boolean) {
        // With info still null, there is nothing to toggle. Example: with settings {allowTemp=0},
        // switching on sets allowTemp=1 at once, so the Switch flips before the reply arrives. A
        // refusal puts back the whole old GroupInfo.
        val old = info ?: return
        info = old.copy(settings = old.settings + (key to if (v) 1 else 0))
        scope.launch {
            val (ok, msg) = runCatching { Api.groupSetting(gid, key, v) }.getOrDefault(false to "网络错误")
            if (!ok) {
                info = old
                toast(msg.ifBlank { "设置失败" })
            }
        }
    }

    // Keyed on gid, this loads once on first composition and again if gid changes. The coroutine
    // is cancelled if the screen leaves composition.
    LaunchedEffect(gid) { reload() }

    // usePlatformDefaultWidth = false lets the Surface fill the whole window instead of the
    // platform's dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = GM_BG) {
            Column {
                Row(
                    Modifier.fillMaxWidth().background(GM_CARD)
                        .statusBarsPadding().padding(horizontal = 8.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Back is disabled while busy, that is, during a name or announcement save.
                    IconButton(onClick = onClose, enabled = !busy) {
                        Icon(Icons.Default.ArrowBack, "返回", tint = GM_TXT, modifier = Modifier.size(20.dp))
                    }
                    Text("群聊管理", color = GM_TXT, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }

                if (loading) {
                    Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(strokeWidth = 2.dp)
                    }
                } else {
                    // g is this composition's snapshot of info. The rows below accept null and
                    // fall back to "-", the placeholder text and switches off.
                    val g = info
                    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                        Spacer(Modifier.height(8.dp))
                        Column(Modifier.fillMaxWidth().background(GM_CARD).padding(vertical = 2.dp)) {
                            Row(
                                Modifier.fillMaxWidth().clickable { draft = g?.name ?: ""; editing = 1 }
                                    .padding(horizontal = 14.dp, vertical = 14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("群名称", color = GM_TXT, fontSize = 15.sp)
                                Spacer(Modifier.width(12.dp))
                                Text(g?.name ?: "-", color = GM_SUB, fontSize = 14.sp, modifier = Modifier.weight(1f), maxLines = 1)
                                Spacer(Modifier.width(6.dp))
                                Icon(Icons.Default.KeyboardArrowRight, null, tint = GM_SUB, modifier = Modifier.size(20.dp))
                            }
                            Row(
                                Modifier.fillMaxWidth().clickable { draft = g?.announcement ?: ""; editing = 2 }
                                    .padding(horizontal = 14.dp, vertical = 14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("群公告", color = GM_TXT, fontSize = 15.sp)
                                Spacer(Modifier.width(12.dp))
                                Text(if (g?.announcement.isNullOrBlank()) "设置群公告" else "查看", color = GM_SUB, fontSize = 14.sp, modifier = Modifier.weight(1f), maxLines = 1)
                                Spacer(Modifier.width(6.dp))
                                Icon(Icons.Default.KeyboardArrowRight, null, tint = GM_SUB, modifier = Modifier.size(20.dp))
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        Column(Modifier.fillMaxWidth().background(GM_CARD).padding(vertical = 2.dp)) {
                            // Each label is paired with a settings key. A switch shows on only
                            // when that key's value is exactly 1, so a missing key or any other
                            // number shows off.
                            listOf(
                                "允许群成员互相加好友" to "allowFriend",
                                "允许群成员发起临时会话" to "allowTemp",
                                "@全员提醒" to "allowAtAll",
                                "群名片" to "allowAlias"
                            ).forEach { (label, key) ->
                                Row(
                                    Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(label, color = GM_TXT, fontSize = 15.sp, modifier = Modifier.weight(1f), maxLines = 1)
                                    Switch(
                                        checked = g?.settings?.get(key) == 1,
                                        onCheckedChange = { nv -> toggleSetting(key, nv) },
                                        colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = GM_BLUE)
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        Column(Modifier.fillMaxWidth().background(GM_CARD)) {
                            Row(
                                Modifier.fillMaxWidth().clickable { inviteOpen = true }
                                    .padding(horizontal = 14.dp, vertical = 14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("邀请&退出", color = GM_TXT, fontSize = 15.sp)
                                Spacer(Modifier.width(12.dp))
                                // The count is the size of the loaded member list, which is 0 if
                                // that fetch failed.
                                Text("${members.size}人", color = GM_SUB, fontSize = 14.sp, modifier = Modifier.weight(1f), maxLines = 1)
                                Spacer(Modifier.width(6.dp))
                                Icon(Icons.Default.KeyboardArrowRight, null, tint = GM_SUB, modifier = Modifier.size(20.dp))
                            }
                            Box(Modifier.padding(start = 12.dp, end = 14.dp)) {
                                Box(Modifier.fillMaxWidth().height(0.5.dp).background(GM_SUB.copy(alpha = 0.18f)))
                            }
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Tapping a member stores it in memberAction, which opens the
                                // action sheet declared further down.
                                members.forEach { m ->
                                    Column(modifier = Modifier.width(54.dp).clickable { memberAction = m }, horizontalAlignment = Alignment.CenterHorizontally) {
                                        Box(Modifier.size(44.dp).clip(CircleShape).background(GM_CARD)) { AvatarBox(m.name, m.avatar, true, false, 44) }
                                        Spacer(Modifier.height(4.dp))
                                        Text(m.name, color = GM_TXT, fontSize = 11.sp, maxLines = 1)
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(32.dp))
                    }
                }

                // Both buttons are shown for every role; each one only opens its confirmation
                // dialog.
                Box(Modifier.fillMaxWidth().navigationBarsPadding().padding(12.dp)) {
                    GMButton("退出并解散该群", GM_RED) { confirmDisband = true }
                }
                Box(Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 12.dp, end = 12.dp, bottom = 12.dp)) {
                    GMButton("退出群聊", GM_RED) { confirmLeave = true }
                }
            }

            // This sheet dialog is nested inside the screen's Dialog. It disappears whenever
            // memberAction becomes null, whether from dismissal or from any item in
            // MemberActionSheet.
            memberAction?.let { m ->
                Dialog(onDismissRequest = { memberAction = null }) {
                    Surface(shape = RoundedCornerShape(12.dp), color = GM_CARD) {
                        MemberActionSheet(m, infoState, scope, memberActionState, gid, ctx, membersState, loadingState, confirmKickState)
                    }
                }
            }
        }
    }

    if (editing != 0) {
        // The editor serves editing 1 (name) and 2 (announcement). Name input is cut to 30
        // characters as it is typed, so pasting 40 keeps the first 30. The announcement has no
        // length limit and shows at least 4 lines. Tapping outside closes the editor only when not
        // busy; the cancel button closes it at any time.
        AlertDialog(
            onDismissRequest = { if(!busy) editing = 0 },
            title = { Text(if (editing == 1) "修改群名" else "群公告") },
            text = {
                OutlinedTextField(
                    value = draft, onValueChange = { draft = if (editing == 1) it.take(30) else it },
                    modifier = Modifier.fillMaxWidth(), minLines = if (editing == 1) 1 else 4
                )
            },
            confirmButton = { TextButton(enabled = !busy, onClick = {
                if (editing == 1) saveName() else saveAnn()
            }) { Text("确定") } },
            dismissButton = { TextButton(onClick = { editing = 0 }) { Text("取消") } }
        )
    }

    // confirmKick holds the member to remove. The dialog closes after the call whether it
    // succeeded or failed.
    confirmKick?.let { kicked ->
        AlertDialog(
            onDismissRequest = { confirmKick = null },
            title = { Text("移出群聊") },
            text = { Text("确定把「${kicked.name}」移出本群？") },
            confirmButton = { TextButton(onClick = {
                scope.launch {
                    // Only the Boolean of groupKick is read, so a failure shows a fixed message
                    // instead of a server one.
                    val ok = runCatching { Api.groupKick(gid, kicked.id).first }.getOrDefault(false)
                    confirmKick = null
                    // On success, reload refreshes the member strip and the count shown above.
                    if (ok) { toast("已踢出"); reload() } else toast("操作失败")
                }
            }) { Text("踢出") } },
            dismissButton = { TextButton(onClick = { confirmKick = null }) { Text("取消") } }
        )
    }

    // Confirmation for disbanding. The dialog stays up until the call returns and only then clears
    // confirmDisband.
    if (confirmDisband) {
        AlertDialog(
            onDismissRequest = { confirmDisband = false },
            title = { Text("退出并解散该群") },
            text = { Text("群主退出会解散整个群聊，所有成员都会收到解散通知。解散后无法恢复，确定？") },
            confirmButton = { TextButton(onClick = {
                scope.launch {
                    // As with the kick, only the Boolean of the result is read, and any exception
                    // counts as failure with a fixed message.
                    val ok = runCatching { Api.groupDisband(gid).first }.getOrDefault(false)
                    confirmDisband = false
                    // On success this calls onGone rather than reloading, leaving it to the caller
                    // to close or replace the screen.
                    if (ok) { toast("已解散"); onGone() } else toast("解散失败")
                }
            }) { Text("确定解散", color = GM_RED) } },
            dismissButton = { TextButton(onClick = { confirmDisband = false }) { Text("取消") } }
        )
    }

    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            title = { Text("退出群聊") },
            text = { Text("确定退出该群聊？退出后不会再收到这个群的消息。") },
            confirmButton = { TextButton(onClick = {
                scope.launch {
                    // Same pattern as disband: only the Boolean is read, and the dialog closes
                    // after the reply either way.
                    val ok = runCatching { Api.leaveGroup(gid).first }.getOrDefault(false)
                    confirmLeave = false
                    if (ok) { toast("已退出群聊"); onGone() } else toast("退出失败")
                }
            }) { Text("退出", color = GM_RED) } },
            dismissButton = { TextButton(onClick = { confirmLeave = false }) { Text("取消") } }
        )
    }

    // Ids of current members are passed as alreadyIn so the invite sheet leaves them out. A count
    // of 0 from onDone shows nothing and skips the reload.
    if (inviteOpen) {
        val existingIds = members.map { it.id }.toSet()
        GroupInviteSheet(gid = gid, alreadyIn = existingIds,
            onDismiss = { inviteOpen = false },
            onDone = { invited ->
                if (invited > 0) { toast("已邀请 $invited 人"); scope.launch { reload() } }
            })
    }
}

/**
 * Full-width button with rounded corners and card background, showing centred text in the given
 * colour. It is used for the disband and leave actions.
 */
@Composable
private fun GMButton(text: String, color: Color, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp).background(PCARD, RoundedCornerShape(10.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp), color = PCARD
    ) { Box(Modifier.fillMaxWidth().padding(vertical = 13.dp), contentAlignment = Alignment.Center) { Text(text, color = color, fontSize = 15.sp) } }
}

/**
 * Lets the user pick friends to invite to group gid. The friend list loads once, dropping ids in
 * alreadyIn and id 154. sel holds the chosen ids. Confirming sends one invite per id and reports
 * sel.size to onDone only when none was refused. While that runs, busy blocks dismissal, selection
 * changes and a second confirm.
 */
@Composable
fun GroupInviteSheet(gid:Long, alreadyIn: Set<Long>, onDismiss:()->Unit, onDone:(Int)->Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var friends by remember { mutableStateOf<List<Friend>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var sel by remember { mutableStateOf(setOf<Long>()) }
    var busy by remember { mutableStateOf(false) }

    fun toast(msg: String) = toast(ctx, msg)

    // Keyed on Unit, this runs once each time the sheet enters composition, so alreadyIn is read
    // only at that moment. A failed friends call yields an empty list and the "no friends"
    // message.
    LaunchedEffect(Unit) {
        val all = runCatching { Api.friends() }.getOrDefault(emptyList())
        friends = all.filter { it.id != 154L && it.id !in alreadyIn }
        loading = false
    }
    Dialog(onDismissRequest = { if(!busy) onDismiss() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = PCARD) {
            Column {
                Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { if(!busy) onDismiss() }) { Icon(Icons.Default.ArrowBack, null, tint = GM_TXT) }
                    Text("邀请成员", color = GM_TXT, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    // The header text doubles as the confirm button. It is enabled only with a
                    // non-empty selection and when not busy, and its label includes the count,
                    // such as "3人 确定".
                    Text(if (sel.isEmpty()) "确定" else "${sel.size}人 确定", color = if (sel.isEmpty()) GM_SUB else Color(0xFF2196F3), fontSize = 15.sp, modifier = Modifier.clickable(enabled = sel.isNotEmpty() && !busy) {
                        busy = true
                        // sel.map sends every invite before firstOrNull looks at the results, so a
                        // refusal does not stop later invites. Only a thrown exception stops them,
                        // and it yields the network-error result.
                        scope.launch {
                            // One call per friend; the first refusal, if any, is the result.
                            val (ok, msg) = runCatching { sel.map { Api.groupInvite(gid, it) }.firstOrNull { !it.first } ?: (true to "") }.getOrDefault(false to "网络错误")
                            busy = false
                            // With 3 selected and none refused, onDone receives 3; on failure the
                            // sheet stays open with the selection intact.
                            if (ok) onDone(sel.size) else toast(msg.ifBlank { "邀请失败" })
                        }
                    }.padding(12.dp))
                }
                when {
                    loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp) }
                    friends.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("没有可邀请的好友", color = GM_SUB, fontSize = 14.sp) }
                    else -> LazyColumn(Modifier.fillMaxSize()) {
                        // key = id keeps each row's identity stable when the list or selection
                        // changes.
                        items(friends, key = { it.id }) { f ->
                            val checked = f.id in sel
                            // Toggling assigns a new set rather than changing the old one, so the
                            // state change is seen and the row recomposes with its new checked
                            // value.
                            Row(Modifier.fillMaxWidth().clickable(enabled = !busy) { sel = if (checked) sel - f.id else sel + f.id }.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(26.dp).clip(CircleShape).background(if (checked) Color(0xFF2196F3) else GM_CARD), contentAlignment = Alignment.Center) {
                                    if (checked) Icon(Icons.Default.Check, null, tint = Color.White, modifier = Modifier.size(16.dp))
                                }
                                Spacer(Modifier.width(12.dp)); Text(f.name, color = GM_TXT, fontSize = 15.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
