/*
 * Runs the single and group chat screen. ChatScreen keeps all screen state in remembered
 * MutableStates and hands them to the list, bars, dialogs and action helpers. On entry it
 * registers the chat with SocketMgr, starts collectors for recalls, pins, read receipts and
 * incoming messages, loads the newest page and marks it read, then loads older pages when the list
 * reaches the top. Text, image, video and voice sends first append a row with a negative temporary
 * id and sendState 1, then replace it with the server's message or mark it failed so resend can
 * retry.
 */
package com.cyvolin.chat

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.Manifest
import android.os.Build
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.getValue
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Size of every history request. A page with fewer messages than this means no older history
 * remains.
 */
private const val PAGE = 50
/**
 * The 32 entries fill four rows of the 8-column emoji grid. Tapping one hands it to
 * AppendEmojiAction for the draft.
 */
private val EMOJIS = listOf(
    "😀", "😂", "🤣", "😊", "😍", "😘", "😎", "🤔", "😅", "😭", "😡", "😱", "👍", "👎", "👏", "🙏",
    "💪", "👌", "🤝", "❤️", "💔", "🌹", "🎉", "🔥", "☕", "🍺", "🧧", "💰", "😴", "🤗", "😉", "😜",
)

/** 聊天页：顶栏与菜单、置顶消息、分页历史、输入栏，以及消息菜单、搜索、转发、@成员等面板。 */
@Composable
fun ChatScreen(conv: Conv, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // chatType 2 marks a group. It decides the menu items, the @ button, whether mentions are
    // sent, and whether sender names show above bubbles.
    val isGroup = conv.chatType == 2
    val listState = rememberLazyListState()
    // The list the screen renders, oldest first. The loaders, senders and collectors in this file
    // replace it with a new list rather than mutating it, so each change recomposes the screen.
    val msgs = remember { mutableStateOf<List<Msg>>(emptyList()) }
    val loadingMore = remember { mutableStateOf(false) }
    // Starts false, so no older page is requested before the first page has set it.
    val hasMore = remember { mutableStateOf(false) }
    val pinned = remember { mutableStateOf<Msg?>(null) }
    val text = remember { mutableStateOf("") }
    val replyTo = remember { mutableStateOf<Msg?>(null) }
    val mentionIds = remember { mutableStateOf<List<Long>>(emptyList()) }
    // Message whose long-press menu is open. null hides the menu dialog.
    val menuFor = remember { mutableStateOf<Msg?>(null) }
    val multiMode = remember { mutableStateOf(false) }
    // Ids of the messages ticked in multi-select mode. Bubbles only read it to draw their
    // checkboxes.
    val multiSel = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // A non-empty list opens the forward sheet, and it is cleared again when the sheet closes or
    // finishes.
    val forwardMsgs = remember { mutableStateOf<List<Msg>>(emptyList()) }
    // Media: local files of messages still uploading, the image viewer, the video player, the red
    // packet to open and the voice player.
    val pendingUris = remember { mutableStateMapOf<Long, Uri>() }
    val viewer = remember { mutableStateOf<String?>(null) }
    val playVideo = remember { mutableStateOf<String?>(null) }
    // 0 means no red-packet dialog is open, and a positive id opens the one for that packet.
    val rpOpenPid = remember { mutableStateOf(0L) }
    // Id of the voice message now playing, or 0 when none. Bubbles compare it with their own id to
    // switch icon and progress bar.
    val playing = remember { mutableStateOf(0L) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val voicePos = remember { mutableStateOf(0f) }
    // The "+" panel, the picker waiting for the media permission, the red packet to send, recording.
    val plusOpen = remember { mutableStateOf(false) }
    // The pick kind, "video" or another value meaning images, waits here while the media
    // permission request is out.
    val pendingPick = remember { mutableStateOf<String?>(null) }
    val rpSendOpen = remember { mutableStateOf(false) }
    // Remembered so the same recorder survives recomposition while a recording is running.
    val rec = remember { VoiceRecorder() }
    val recording = remember { mutableStateOf(false) }
    val recSec = remember { mutableStateOf(0) }
    // Every picked image becomes its own pending message. An empty result from a cancelled picker
    // sends nothing.
    val imgPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) sendImages(ctx, scope, conv, msgs, pendingUris, uris)
    }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) sendVideo(ctx, scope, conv, msgs, pendingUris, uri)
    }
    // The pending kind is cleared before it is checked, so a later permission result can never
    // relaunch an old pick. The picker opens only if every requested permission was granted.
    val photoPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        val kind = pendingPick.value
        pendingPick.value = null
        if (kind != null && res.values.all { it }) launchPicker(videoPicker, imgPicker, kind) else toast(ctx, "需要相册权限")
    }
    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        // Once granted, the next tap on the microphone starts recording.
        if (!ok) toast(ctx, "需要麦克风权限")
    }
    val emojiOpen = remember { mutableStateOf(false) }
    val mentionMode = remember { mutableStateOf(false) }
    val showMembers = remember { mutableStateOf(false) }
    val members = remember { mutableStateOf<List<Member>>(emptyList()) }
    val membersLoading = remember { mutableStateOf(false) }
    // Chat menu and what it opens.
    val menuOpen = remember { mutableStateOf(false) }
    val groupManageOpen = remember { mutableStateOf(false) }
    val remarkOpen = remember { mutableStateOf(false) }
    val remarkDraft = remember { mutableStateOf("") }
    val confirmLeave = remember { mutableStateOf(false) }
    // Local copies seeded from conv, so the menu labels can flip after a toggle without a new
    // conv.
    val convPinned = remember { mutableStateOf(conv.pinned) }
    val convMuted = remember { mutableStateOf(conv.muted) }
    val searchOpen = remember { mutableStateOf(false) }
    val searchKw = remember { mutableStateOf("") }
    val searchRes = remember { mutableStateOf<List<Msg>>(emptyList()) }
    val searchBusy = remember { mutableStateOf(false) }

    // While open, the socket layer knows this chat (no message sound for it).
    DisposableEffect(conv.key) {
        // Keyed on conv.key, so opening another conversation re-registers it. onDispose resets
        // both fields to 0 and releases any voice player still held.
        SocketMgr.chatPeer = conv.peerId; SocketMgr.chatType = conv.chatType
        onDispose { SocketMgr.chatPeer = 0; SocketMgr.chatType = 0; player.value?.release() }
    }
    // Each collector runs in its own child coroutine of this effect, so all of them are cancelled
    // together when conv.key changes, and the snapshotFlow collect below can suspend indefinitely
    // without blocking them.
    LaunchedEffect(conv.key) {
        launch { collectRecalls(conv, msgs) }
        launch { collectPinned(conv, pinned) }
        launch { collectReadReceipts(conv, msgs) }
        launch { collectIncoming(conv, msgs) }
        // The first page replaces msgs outright, including anything a collector added before the
        // load finished.
        val p = Api.historyPage(conv.chatType, conv.peerId, limit = PAGE)
        // A full page means older history may exist. For example, 50 messages set hasMore to true
        // and 49 set it to false.
        msgs.value = p.msgs; pinned.value = p.pinned; hasMore.value = p.msgs.size >= PAGE
        // A degraded page still shows what came back, and the user also sees the error text.
        if (p.degraded) toast(ctx, p.error)
        // Marking read is best effort, and a failure is ignored.
        runCatching { Api.markRead(conv.chatType, conv.peerId) }
        // Reaching the top loads the page before the oldest loaded message.
        snapshotFlow { listState.firstVisibleItemIndex == 0 }.collect { top ->
            val oldest = msgs.value.firstOrNull { it.id > 0 }
            // Temporary rows have negative ids, so the oldest positive id is the paging cursor.
            // Loading happens only at the top, while more history exists, when no load is running
            // and a cursor exists.
            if (!top || !hasMore.value || loadingMore.value || oldest == null) return@collect
            loadingMore.value = true
            val older = Api.historyPage(conv.chatType, conv.peerId, beforeId = oldest.id, limit = PAGE)
            hasMore.value = older.msgs.size >= PAGE
            // Drops loaded ids from the older page, then prepends it. If the page overlaps the
            // list by one message, that message stays only once, in its current position.
            msgs.value = older.msgs.filter { o -> msgs.value.none { it.id == o.id } } + msgs.value
            // The flag is cleared before the next top event, so a later scroll to the top can load
            // the next older page.
            loadingMore.value = false
        }
    }

    // A new last message (the first page, one sent or received) brings the list to the bottom.
    val lastId = msgs.value.lastOrNull()?.id
    // Keyed on the last id, so a temporary id swapped for the server id also scrolls. Prepending
    // older pages leaves the last id unchanged and does not scroll.
    LaunchedEffect(lastId) { if (lastId != null) scrollListTo(listState, msgs.value.size) }
    // Leaving the chat stops playback and drops an unfinished recording.
    DisposableEffect(Unit) { VoiceDisposable(rec, player, playing, voicePos) }
    // Restarts on each change of recording. While it is true, the elapsed seconds are polled every
    // 500 ms, and the loop ends once recording turns false.
    LaunchedEffect(recording.value) {
        while (recording.value) { recSec.value = rec.seconds(); delay(500) }
    }

    Column(Modifier.fillMaxSize().background(PBG)) {
        // Top bar with back, the conversation name ellipsized to one line, and the overflow menu.
        Row(Modifier.fillMaxWidth().background(PBAR).padding(horizontal = 4.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = PTXT) }
            Text(conv.name, color = PTXT, fontSize = 17.sp, fontWeight = FontWeight.Medium, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Box {
                IconButton(onClick = { menuOpen.value = true }) { Icon(Icons.Filled.MoreVert, "更多", tint = PTXT) }
                // Dismissing the dropdown and each item's click are handled by the action objects
                // built here with the state they need.
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = CloseMenuAction(menuOpen)) {
                    DropdownMenuItem(text = { Text("查找聊天记录") }, onClick = SearchOpenAction(menuOpen, searchKw, searchRes, searchOpen))
                    DropdownMenuItem(text = { Text(if (convPinned.value) "取消置顶聊天" else "置顶聊天") }, onClick = TogglePinAction(scope, convPinned, menuOpen, conv))
                    DropdownMenuItem(text = { Text(if (convMuted.value) "关闭消息免打扰" else "消息免打扰") }, onClick = ToggleConvMuteAction(scope, convMuted, menuOpen, conv))
                    // Single chats offer a remark. Groups instead offer members, group management
                    // and leaving.
                    if (!isGroup) {
                        DropdownMenuItem(text = { Text("设置备注") }, onClick = OpenRemarkAction(conv, menuOpen, remarkDraft, remarkOpen))
                    } else {
                        DropdownMenuItem(text = { Text("群成员") }, onClick = CloseMenuOpenMembers(menuOpen, mentionMode, showMembers))
                        DropdownMenuItem(text = { Text("群聊管理") }, onClick = CloseMenuOpenGroupManage(menuOpen, groupManageOpen))
                        DropdownMenuItem(text = { Text("退出群聊") }, onClick = ConfirmLeaveOpenAction(menuOpen, confirmLeave))
                    }
                }
            }
        }
        // The search panel sits between the top bar and the pinned row and can jump the list to a
        // found message.
        if (searchOpen.value) SearchPanel(scope, ctx, conv, msgs, listState, searchOpen, searchKw, searchRes, searchBusy)
        // The pinned row shows only while a pinned message is known and gets the list state so it
        // can scroll.
        if (pinned.value != null) Box(Modifier.fillMaxWidth().background(PCARD)) { PinnedRow(pinned, scope, msgs, listState) }
        // weight(1f) gives the message list all height left between the bars above and the input
        // area below.
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().background(Color(UI.chatBg)),
            content = ChatListContent(loadingMore, msgs, isGroup, conv, multiSel, multiMode, menuFor, pendingUris, scope, ctx,
                listState, viewer, playVideo, rpOpenPid, playing, player, voicePos),
        )
        // Multi-select replaces the whole input area, including reply, recording, emoji and plus
        // panels, with the selection bar.
        if (multiMode.value) {
            MultiSelBar(multiSel, msgs, multiMode, forwardMsgs)
        } else {
            // The reply banner shows the quoted sender and a preview of that message until it is
            // cancelled or the message is sent.
            replyTo.value?.let { r ->
                Row(Modifier.fillMaxWidth().background(PCARD).padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("回复 ${r.senderName}：${Api.preview(r.msgType, r.content)}", color = PSUB, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    TextButton(onClick = ClearReplyAction(replyTo)) { Text("取消", fontSize = 12.sp) }
                }
            }
            // While recording, the normal input row is replaced by the seconds counter with cancel
            // and send-voice buttons.
            if (recording.value) Row(Modifier.fillMaxWidth().background(PBAR).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("录音中 ${recSec.value}″", color = Color(0xFFE64340), fontSize = 15.sp, modifier = Modifier.weight(1f).padding(start = 10.dp))
                TextButton(onClick = CancelRecordingAction(rec, recording)) { Text("取消") }
                Button(onClick = StopRecordingAction(rec, recording, ctx, conv, scope, msgs, listState)) { Text("发送语音") }
            } else Row(Modifier.fillMaxWidth().background(PBAR).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The microphone button goes through StartRecordAction, which carries the
                // permission launcher and recording state.
                IconButton(onClick = StartRecordAction(ctx, rec, micPerm, recSec, recording)) { Icon(Icons.Filled.Mic, "语音", tint = PSUB) }
                IconButton(onClick = ToggleEmojiAction(emojiOpen)) { Icon(Icons.Filled.EmojiEmotions, "表情", tint = PSUB) }
                if (isGroup) {
                    // The @ button exists only in groups and opens the member list in mention
                    // mode.
                    TextButton(onClick = OpenMentionMembersAction(scope, mentionMode, showMembers, members, membersLoading, conv)) {
                        Text("@", color = PSUB, fontSize = 18.sp)
                    }
                }
                BasicTextField(
                    value = text.value, onValueChange = SetTextAction(text), maxLines = 4,
                    textStyle = TextStyle(color = PTXT, fontSize = 15.sp),
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(6.dp)).background(PINPUT).padding(10.dp),
                )
                // One button toggles the plus panel, because the action passed is chosen from
                // plusOpen on each recomposition.
                IconButton(onClick = if (plusOpen.value) ClosePlusMenuAction(plusOpen) else OpenPlusPanelAction(plusOpen)) {
                    Icon(Icons.Filled.AddCircleOutline, "更多功能", tint = PSUB)
                }
                // Disabled for blank drafts. doSend also trims the text and ignores an empty
                // result.
                Button(onClick = SendAction(isGroup, conv, scope, text, mentionIds, replyTo, msgs, listState), enabled = text.value.isNotBlank()) {
                    Text("发送")
                }
            }
            if (emojiOpen.value) {
                val append = AppendEmojiAction(text)
                // Eight fixed columns in a 160 dp high grid. The 32 emojis fill four rows of
                // eight.
                LazyVerticalGrid(GridCells.Fixed(8), Modifier.fillMaxWidth().height(160.dp).background(PBAR)) {
                    items(EMOJIS) { e -> Text(e, fontSize = 24.sp, textAlign = TextAlign.Center, modifier = Modifier.clickable { append(e) }.padding(6.dp)) }
                }
            }
            if (plusOpen.value) {
                Row(Modifier.fillMaxWidth().background(PBAR).padding(vertical = 10.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // Local composable helper, so every plus-panel entry shares the same
                    // icon-over-label layout.
                    @Composable fun plusItem(icon: String, label: String, onClick: () -> Unit) =
                        Column(Modifier.clickable(onClick = onClick).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(icon, fontSize = 26.sp)
                            Text(label, color = PSUB, fontSize = 12.sp)
                        }
                    plusItem("🖼", "图片", PickChatImageAction(plusOpen, videoPicker, imgPicker, photoPerm, ctx, pendingPick))
                    plusItem("🎬", "视频", PickVideoAction(plusOpen, videoPicker, imgPicker, photoPerm, ctx, pendingPick))
                    plusItem("🧧", "红包", OpenRpSendAction(plusOpen, rpSendOpen))
                    // Voice calls are offered only in single chats. The panel closes before the
                    // call to the peer starts.
                    if (!isGroup) plusItem("📞", "语音通话") { plusOpen.value = false; CallCenter.start(conv.peerId, conv.name) }
                }
            }
        }
    }

    // The menu depends on the message. Copy is offered only for type 1. Forward, pin, multi-select
    // and recall need a positive id, so temporary rows never offer them, and recall also needs an
    // own message.
    menuFor.value?.let { mf ->
        Dialog(onDismissRequest = ClearMenuAction(menuFor)) {
            Surface(shape = RoundedCornerShape(8.dp), color = PCARD) {
                Column(Modifier.width(200.dp).padding(vertical = 6.dp)) {
                    @Composable fun item(label: String, onClick: () -> Unit) =
                        Text(label, color = PTXT, fontSize = 15.sp, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 12.dp))
                    if (mf.msgType == 1) item("复制", CopyAction(ctx, mf, menuFor))
                    item("回复", ReplyAction(mf, replyTo, menuFor))
                    if (mf.id > 0) {
                        item("转发", ForwardAction(mf, menuFor, forwardMsgs))
                        // The label flips to unpin when this message is the one currently pinned.
                        item(if (pinned.value?.id == mf.id) "取消置顶" else "置顶", PinMenuAction(mf, conv, menuFor, scope, ctx))
                        item("多选", MultiSelectAction(mf, menuFor, multiMode, multiSel))
                        if (mf.mine) item("撤回", RecallAction(mf, menuFor, scope, ctx))
                    }
                    // Save is offered for type 2 and type 4 messages, the two media kinds rendered
                    // as image and video.
                    if (mf.msgType == 2 || mf.msgType == 4) item("保存", SaveMediaAction(mf, scope, menuFor, ctx))
                }
            }
        }
    }
    if (forwardMsgs.value.isNotEmpty()) {
        // Closing the sheet clears the forwarded messages and leaves multi-select. The toast gives
        // counts only when something failed, for example 3 successes and 1 failure.
        ForwardSheet(forwardMsgs.value, onDismiss = { forwardMsgs.value = emptyList() }, onDone = { ok, fail ->
            forwardMsgs.value = emptyList()
            ClearMultiSelAction(multiMode, multiSel)()
            toast(ctx, if (fail == 0) "已转发" else "转发完成：成功 $ok，失败 $fail")
        })
    }
    if (showMembers.value) {
        // The member list opened from the menu loads here; the @ button loads it itself.
        LaunchedEffect(Unit) {
            // Loads at most once per screen. It is skipped when members are already present or
            // loading, and a failed call leaves an empty list.
            if (members.value.isEmpty() && !membersLoading.value) {
                membersLoading.value = true
                members.value = runCatching { Api.members(conv.peerId) }.getOrDefault(emptyList())
                membersLoading.value = false
            }
        }
        // The same close action serves the dialog's dismiss and the close button.
        val close = CloseMemberPanel(showMembers, mentionMode)
        Dialog(onDismissRequest = close) {
            Surface(shape = RoundedCornerShape(8.dp), color = PCARD) {
                Column(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
                    Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(if (mentionMode.value) "选择提醒的人" else "群成员", color = PTXT, fontSize = 16.sp, modifier = Modifier.weight(1f))
                        TextButton(onClick = close) { Text("关闭") }
                    }
                    if (membersLoading.value) Text("加载中…", color = PSUB, modifier = Modifier.padding(16.dp))
                    // The list content gets the draft, mention ids and mention mode, so one panel
                    // serves both browsing members and picking someone to mention.
                    LazyColumn(content = MemberListContent(members, mentionMode, text, mentionIds, showMembers))
                }
            }
        }
    }
    // The remark dialog edits remarkDraft and saves through SaveRemarkClick. Dismissing and
    // cancelling share one close action.
    if (remarkOpen.value) {
        AlertDialog(
            onDismissRequest = CloseRemarkAction(remarkOpen),
            title = { Text("设置备注") },
            text = { OutlinedTextField(remarkDraft.value, RemarkDraftChange(remarkDraft), singleLine = true) },
            confirmButton = { TextButton(onClick = SaveRemarkClick(scope, remarkDraft, remarkOpen, conv, ctx)) { Text("保存") } },
            dismissButton = { TextButton(onClick = CloseRemarkAction(remarkOpen)) { Text("取消") } },
        )
    }
    // Leaving needs this confirmation. ConfirmLeaveClick gets onBack so it can also close the
    // chat.
    if (confirmLeave.value) {
        AlertDialog(
            onDismissRequest = DismissLeaveAction(confirmLeave),
            title = { Text("退出群聊") },
            text = { Text("退出后将不再接收此群聊消息") },
            confirmButton = { TextButton(onClick = ConfirmLeaveClick(scope, confirmLeave, conv, onBack, ctx)) { Text("退出") } },
            dismissButton = { TextButton(onClick = DismissLeaveAction(confirmLeave)) { Text("取消") } },
        )
    }
    // Disbanding or leaving closes the management screen and the chat.
    if (groupManageOpen.value) GroupManageScreen(conv.peerId, onClose = { groupManageOpen.value = false },
        onGone = { groupManageOpen.value = false; onBack() })
    // A blank url opens no viewer. With the platform default width off, the dialog and its black
    // backdrop fill the screen.
    viewer.value?.takeIf { it.isNotBlank() }?.let { url ->
        Dialog(onDismissRequest = ClearViewerAction(viewer), properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                RemoteImage(url, Modifier.fillMaxSize().clickable(onClick = ClearViewerAction(viewer)), ContentScale.Fit)
                Row(Modifier.align(Alignment.BottomCenter).padding(16.dp)) {
                    // Saving acts on the url in viewer, so it has to run before the viewer is
                    // cleared.
                    TextButton(onClick = SaveViewerMediaAction(scope, viewer, ctx)) { Text("保存", color = Color.White) }
                    TextButton(onClick = ClearViewerAction(viewer)) { Text("关闭", color = Color.White) }
                }
            }
        }
    }
    // A blank url opens no player. The video is full-screen on black with a close button in the
    // top corner.
    playVideo.value?.takeIf { it.isNotBlank() }?.let { url ->
        Dialog(onDismissRequest = ClearPlayVideoAction(playVideo), properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                // The VideoView is built once in factory and starts playing at once with the
                // platform media controller attached.
                AndroidView(
                    factory = { c -> VideoView(c).apply { setMediaController(MediaController(c)); setVideoURI(Uri.parse(url)); start() } },
                    modifier = Modifier.align(Alignment.Center).fillMaxWidth().semantics { contentDescription = "视频播放" },
                )
                TextButton(onClick = ClearPlayVideoAction(playVideo), modifier = Modifier.align(Alignment.TopEnd)) { Text("关闭", color = Color.White) }
            }
        }
    }
    // The dialog's close callback resets the id to 0, which removes the dialog.
    if (rpOpenPid.value > 0) RedPacketOpenDialog(rpOpenPid.value) { rpOpenPid.value = 0L }
    // The send dialog gets the chat type and peer, and onSent reloads the newest page.
    if (rpSendOpen.value) {
        RedPacketSendDialog(conv.chatType, conv.peerId, onClose = { rpSendOpen.value = false }, onSent = {
            // The server posts the red-packet message itself; the latest page brings it in.
            scope.launch {
                val p = Api.historyPage(conv.chatType, conv.peerId, limit = PAGE)
                // Appends only messages whose ids are not already listed, so new ids land at the
                // end and ids already shown are not duplicated.
                msgs.value = msgs.value + p.msgs.filter { n -> msgs.value.none { it.id == n.id } }
            }
        })
    }
}

/** 网络图片（或本地 Uri），加载完成前为空。 */
@Composable
internal fun RemoteImage(src: String, modifier: Modifier, scale: ContentScale = ContentScale.Crop) {
    // Uses the same loader as avatars, so local Uris of images still uploading show as well.
    val b = rememberImage(src)
    // Until the bitmap arrives, a translucent box keeps the size and still gives a content
    // description.
    if (b != null) Image(b, "图片", modifier, contentScale = scale)
    else Box(modifier.background(Color(0x22000000)).semantics { contentDescription = "图片" })
}

/** 会话内搜索：关键词、结果列表，点一条跳到该消息。 */
@Composable
private fun SearchPanel(
    scope: CoroutineScope, ctx: Context, conv: Conv, msgs: MutableState<List<Msg>>, listState: LazyListState,
    searchOpen: MutableState<Boolean>, searchKw: MutableState<String>, searchRes: MutableState<List<Msg>>,
    searchBusy: MutableState<Boolean>,
) {
    // Search row with keyboard search, a search button disabled while busy, and close, followed by
    // the result list.
    Column(Modifier.fillMaxWidth().background(PCARD).padding(horizontal = 10.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(
                value = searchKw.value, onValueChange = SearchQueryChange(searchKw), singleLine = true,
                textStyle = TextStyle(color = PTXT, fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = SearchKeyboardAction(scope, searchKw, searchBusy, conv, searchRes, ctx)),
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(6.dp)).background(PINPUT).padding(8.dp),
            )
            TextButton(onClick = ChatSearchClick(scope, searchKw, searchBusy, conv, searchRes, ctx), enabled = !searchBusy.value) { Text("搜索") }
            TextButton(onClick = { searchOpen.value = false }) { Text("关闭") }
        }
        LazyColumn(Modifier.heightIn(max = 220.dp)) {
            // Rows are keyed by message id. A tap goes through ScrollToMessageClick with the
            // loaded messages and the list state.
            items(searchRes.value, key = { it.id }) { m ->
                Row(Modifier.fillMaxWidth().clickable(onClick = ScrollToMessageClick(scope, msgs, m, searchOpen, listState, ctx)).padding(vertical = 8.dp)) {
                    Text(Api.preview(m.msgType, m.content), color = PTXT, fontSize = 14.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    // createdAt is in epoch milliseconds, as the Date constructor takes it, and is
                    // shown as month-day hour:minute.
                    Text(SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(m.createdAt)), color = PSUB, fontSize = 11.sp)
                }
            }
        }
    }
}

/** 时间分隔：与上一条相隔 5 分钟以上（或第一条）时显示。 */
@Composable
internal fun DateDivider(msgs: List<Msg>, prev: Msg?, idx: Int) {
    val m = msgs[idx]
    // Nothing is shown within 5 minutes (300,000 ms) of the previous message. A 4:59 gap shows no
    // label, a 5:00 gap does, and the first message always does.
    if (prev != null && m.createdAt - prev.createdAt < 5 * 60_000L) return
    // Messages from today show only the time, and older ones also show the date.
    val fmt = if (DateUtils.isToday(m.createdAt)) "HH:mm" else "MM-dd HH:mm"
    Text(SimpleDateFormat(fmt, Locale.getDefault()).format(Date(m.createdAt)), color = PSUB, fontSize = 11.sp,
        textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 2.dp))
}

/** 一条消息：系统/撤回提示居中；其余为头像 + 气泡（引用、正文）+ 发送状态 / 已读。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun Bubble(
    m: Msg, prev: Msg?, isGroup: Boolean, conv: Conv, multiSel: MutableState<Set<Long>>, multiMode: MutableState<Boolean>,
    menuFor: MutableState<Msg?>, pendingUris: SnapshotStateMap<Long, Uri>, onPending: () -> Unit, onOpen: (Msg) -> Unit,
    playing: MutableState<Long>, voicePos: MutableState<Float>,
) {
    // System and recalled messages are plain centred text with no avatar, status or long-press
    // menu.
    if (m.sys || m.recalled) {
        Text(m.content, color = PSUB, fontSize = 12.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp, vertical = 6.dp))
        return
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = if (m.mine) Arrangement.End else Arrangement.Start) {
        // The checkbox only shows selection, since onCheckedChange is null. Ticking happens
        // through the bubble's click handlers.
        if (multiMode.value) Checkbox(checked = m.id in multiSel.value, onCheckedChange = null, modifier = Modifier.padding(end = 6.dp))
        if (!m.mine) {
            // A blank sender name falls back to the chat name. A blank sender avatar falls back to
            // the chat avatar only in single chats, and in groups it stays blank so the letter
            // shows.
            AvatarBox(m.senderName.ifBlank { conv.name }, m.senderAvatar.ifBlank { if (isGroup) "" else conv.avatar }, false, false, 36)
            Spacer(Modifier.width(8.dp))
        }
        Column(Modifier.weight(1f, fill = false), horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start) {
            if (isGroup && !m.mine) Text(m.senderName, color = PSUB, fontSize = 11.sp, modifier = Modifier.padding(bottom = 2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (m.mine) {
                    // Own messages show sending for state 1 and a red mark for state 2. Otherwise
                    // only single chats (chatType 1) show read or unread from readAt, so sent
                    // group messages show no status.
                    when {
                        m.sendState == 1 -> Text("发送中", color = PSUB, fontSize = 10.sp)
                        m.sendState == 2 -> Text("!", color = Color.White, fontSize = 12.sp, textAlign = TextAlign.Center,
                            modifier = Modifier.size(18.dp).clip(CircleShape).background(Color(0xFFE64340)).semantics { contentDescription = "发送失败" })
                        conv.chatType == 1 -> Text(if (m.readAt > 0) "已读" else "未读", color = PSUB, fontSize = 10.sp)
                    }
                    Spacer(Modifier.width(6.dp))
                }
                // Type 6 gets a transparent background because RedPacketBubble draws its own. Own
                // bubbles use PMINE and others POTHER.
                Column(Modifier.clip(RoundedCornerShape(6.dp)).background(if (m.msgType == 6) Color.Transparent else if (m.mine) PMINE else POTHER)
                    .combinedClickable(onClick = { onOpen(m) }, onLongClick = OpenMessageMenuAction(m, multiMode, menuFor))
                    .padding(horizontal = 10.dp, vertical = 8.dp)) {
                    // A positive replyTo shows the quoted sender and preview, cut to two lines.
                    if (m.replyTo > 0) {
                        Text("${m.replyName}：${m.replyPreview}", color = PSUB, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(bottom = 4.dp))
                    }
                    // Each message type has its own body, and unknown types fall back to
                    // Api.preview text.
                    when (m.msgType) {
                        // An image still uploading shows the picked file.
                        2 -> RemoteImage(m.content.ifBlank { pendingUris[m.id]?.toString() ?: "" }, Modifier.size(140.dp))
                        // caption holds the video length in seconds. "15" renders as "▶ 视频 15″",
                        // while a non-numeric or zero caption shows no length.
                        4 -> Text("▶ 视频" + (m.caption.toIntOrNull()?.takeIf { it > 0 }?.let { " ${it}″" } ?: ""), color = PTXT, fontSize = 15.sp)
                        7 -> Column {
                            // The playing message shows a pause glyph and the others a speaker. A
                            // blank caption shows 0 seconds.
                            Text((if (playing.value == m.id) "❚❚ " else "🔊 ") + "${m.caption.ifBlank { "0" }}″", color = PTXT, fontSize = 15.sp)
                            // Only the playing message gets a progress bar, fed from voicePos
                            // through VoicePositionAction.
                            if (playing.value == m.id) LinearProgressIndicator(progress = VoicePositionAction(voicePos), modifier = Modifier.width(90.dp).padding(top = 4.dp))
                        }
                        // The red packet's own tap opens it through the same onOpen as a bubble
                        // click.
                        6 -> RedPacketBubble(m.content, m.mine) { onOpen(m) }
                        9 -> Text(callRecordText(m.content, m.mine), color = PTXT, fontSize = 15.sp)
                        else -> Text(Api.preview(m.msgType, m.content), color = PTXT, fontSize = 15.sp)
                    }
                }
            }
        }
        if (m.mine) {
            Spacer(Modifier.width(8.dp))
            // Own messages take the avatar from Api's current user, not from the message.
            AvatarBox(Api.myName, Api.myAvatar, false, false, 36)
        }
    }
}

/** 这个聊天里的新消息（含自己在别处发的、通话记录）追加到末尾，并回执已读。 */
internal suspend fun collectIncoming(conv: Conv, msgs: MutableState<List<Msg>>) {
    // chat_type defaults to 1 when it is absent. Group messages and own messages match this chat
    // by to_id, and others by from_id. For example, a single-chat message from the peer matches by
    // from_id.
    SocketMgr.messages.collect { j ->
        val ct = j.optInt("chat_type", 1)
        val from = j.optLong("from_id")
        val to = j.optLong("to_id")
        val mine = from == Api.myId
        // A message is skipped when its id is already listed, or when it is own and a sending row
        // of the same msg_type exists.
        val here = ct == conv.chatType && (if (ct == 2 || mine) to == conv.peerId else from == conv.peerId)
        // The echo of a message this screen is still sending is left to its send reply.
        if (!here || msgs.value.any { it.id == j.optLong("id") || mine && it.sendState == 1 && it.msgType == j.optInt("msg_type") }) return@collect
        // Every appended message is followed by a read mark for this chat, since the chat is open.
        msgs.value = msgs.value + Api.fromSocket(j, ct)
        SocketMgr.markRead(conv.chatType, conv.peerId)
    }
}

/** 发送文字：先插入一条发送中的消息，服务器回复后换成正式的 id（失败则标为失败，点一下重发）。 */
internal fun doSend(
    isGroup: Boolean, conv: Conv, scope: CoroutineScope, text: MutableState<String>, mentionIds: MutableState<List<Long>>,
    replyTo: MutableState<Msg?>, msgs: MutableState<List<Msg>>, listState: LazyListState,
) {
    // Only the trimmed text is sent. A blank draft returns before anything changes.
    val t = text.value.trim()
    if (t.isEmpty()) return
    val rp = replyTo.value
    // Mentions are sent only in groups and are dropped for single chats.
    val mentions = if (isGroup) mentionIds.value else emptyList()
    // The negative id can't clash with positive server ids. It is also skipped as a paging cursor
    // and hides id-gated menu actions.
    val tempId = -System.nanoTime()
    msgs.value = msgs.value + Msg(
        tempId, Api.myId, 1, t, System.currentTimeMillis(), true, conv.chatType,
        replyTo = rp?.id ?: 0, replyName = rp?.senderName ?: "", replyPreview = rp?.let { Api.preview(it.msgType, it.content) } ?: "",
        senderName = Api.myName, senderAvatar = Api.myAvatar, sendState = 1,
    )
    // The draft, reply and mentions are cleared right after the optimistic row is added, before
    // the network call.
    text.value = ""; replyTo.value = null; mentionIds.value = emptyList()
    scope.launch {
        val r = Api.sendMsg(conv.chatType, conv.peerId, 1, t, replyTo = rp?.id ?: 0, mentions = mentions)
        // The row is found by tempId and replaced through DoSendAck with the server's message, or
        // through DoSendFailed when sendMsg returns null.
        val f: (Msg) -> Msg = if (r != null) DoSendAck(r) else DoSendFailed
        msgs.value = msgs.value.map { if (it.id == tempId) f(it) else it }
    }
}

/** 重发一条失败的消息；没上传成功的图片、视频、语音先重新上传本地文件。 */
internal fun resend(
    pendingUris: SnapshotStateMap<Long, Uri>, scope: CoroutineScope, ctx: Context, msgs: MutableState<List<Msg>>,
    conv: Conv, listState: LazyListState, m: Msg,
) {
    // The row is set back to sending first, so the bubble shows progress while the retry runs.
    msgs.value = msgs.value.map { if (it.id == m.id) ResendMarkSending(it) else it }
    scope.launch {
        // The local source is the picked Uri while content is still blank, since that upload never
        // finished. For type 7 it is instead the recording path kept in content, if the file still
        // exists. Otherwise it is null and the existing content is sent again.
        val local = pendingUris[m.id]?.takeIf { m.content.isBlank() } ?: File(m.content).takeIf { m.msgType == 7 && it.isFile }?.let(Uri::fromFile)
        val up = local?.let { reupload(ctx, m, it) }
        // After a successful re-upload, the row's content and caption take the uploaded values
        // before sendMsg.
        if (up != null) updateMsg(msgs, m.id) { it.copy(content = up.first, caption = up.second) }
        // A local file whose re-upload failed skips sending, and the row is marked failed again.
        val r = if (local != null && up == null) null
            else Api.sendMsg(conv.chatType, conv.peerId, m.msgType, up?.first ?: m.content, up?.second ?: m.caption, m.replyTo)
        val f: (Msg) -> Msg = if (r != null) ResendAck(r) else ResendFailed
        msgs.value = msgs.value.map { if (it.id == m.id) f(it) else it }
    }
}

/** 重新上传失败消息的本地文件，返回地址和 caption（视频为秒数）；失败为 null。 */
private suspend fun reupload(ctx: Context, m: Msg, uri: Uri): Pair<String, String>? = runCatching {
    // A null MIME type falls back per kind later: video/mp4, audio/mp4 or image/jpeg.
    val mime = ctx.contentResolver.getType(uri)
    if (m.msgType == 4) {
        // Video goes through sendVideoInfo, which provides the file to upload and the duration.
        // The finally block deletes that file even if the upload throws.
        val info = sendVideoInfo(ctx, uri) ?: return null
        try { Api.uploadFile(info.first, mime ?: "video/mp4").first to "${info.second}" } finally { sendVideoDeleteFile(info) }
    } else {
        val bytes = withContext(Dispatchers.IO) { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } } ?: return null
        // Voice keeps its recording's file name. Images get img_<millis>.<ext>, where image/jpeg
        // becomes jpg and image/png becomes png.
        val name = if (m.msgType == 7) File(m.content).name else "img_${System.currentTimeMillis()}." + (mime ?: "image/jpeg").substringAfter('/').replace("jpeg", "jpg")
        // Non-video messages keep their existing caption, so voice keeps its seconds.
        Api.upload(bytes, name, mime ?: if (m.msgType == 7) "audio/mp4" else "image/jpeg").first to m.caption
    }
}.getOrNull()

/** 播放语音：下载到缓存后播放；点正在播放的那条则暂停。 */
internal fun playVoice(
    scope: CoroutineScope, playing: MutableState<Long>, player: MutableState<MediaPlayer?>, voicePos: MutableState<Float>,
    ctx: Context, m: Msg,
) {
    // Tapping the playing message pauses it and clears playing. The player stays in state and is
    // not released here.
    if (playing.value == m.id) {
        player.value?.pause(); playing.value = 0L
        return
    }
    // Release the previous player before creating another, so at most one MediaPlayer is held.
    player.value?.reset(); player.value?.release()
    player.value = null
    scope.launch {
        // The cache file is named by message id, so a voice downloaded once is reused on later
        // plays without downloading again.
        val f = File(ctx.cacheDir, "voice_${m.id}")
        // A failed download deletes any partial file so the next tap retries, then shows the error
        // and stops.
        if (!f.exists() && !downloadVoice(m, f)) { f.delete(); toast(ctx, "语音加载失败"); return@launch }
        playing.value = m.id
        voicePos.value = 0f
        // Progress and completion update the shared state. The player is stored only once it has
        // started.
        val mp = createAndStartVoice(ctx, f.absolutePath,
            onProgress = { pos -> voicePos.value = pos },
            onComplete = {
                // Clears state only if no other message has taken over playback since.
                if (playing.value == m.id) { playing.value = 0L; voicePos.value = 0f }
                player.value = null
            })
        // A null player means start failed, so playing is reset and no pause icon stays behind.
        if (mp != null) player.value = mp else playing.value = 0L
    }
}

/** 开始播放 [url]，每 200 ms 报告进度（0..1）；失败返回 null。 */
internal fun createAndStartVoice(ctx: Context, url: String, onProgress: (Float) -> Unit, onComplete: () -> Unit): MediaPlayer? = runCatching {
    // setDataSource takes a local path here, and prepare is synchronous. Any exception in the
    // block yields null.
    val mp = MediaPlayer()
    mp.setDataSource(url); mp.prepare(); mp.start()
    // Progress ticks run on the main looper, so callbacks can write Compose state directly.
    val h = Handler(Looper.getMainLooper())
    val tick = object : Runnable {
        override fun run() {
            // Ticking stops once the player is not playing, for example after a pause, and is not
            // rescheduled.
            if (!mp.isPlaying) return
            // Progress is position over duration, with the duration raised to at least 1 to avoid
            // division by zero. For example, 3000 of 12000 ms reports 0.25.
            onProgress(mp.currentPosition.toFloat() / mp.duration.coerceAtLeast(1)); h.postDelayed(this, 200)
        }
    }
    h.post(tick)
    // On completion the ticker is removed and the player released before onComplete clears the
    // shared state.
    mp.setOnCompletionListener { h.removeCallbacks(tick); it.release(); onComplete() }
    mp
}.getOrNull()

/** Media permissions the pickers ask for first; the kind waits in pendingPick until granted. */
internal fun mediaPerms(): Array<String> =
    if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

/**
 * Any kind other than "video" opens the image-only picker.
 */
internal fun launchPicker(
    videoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    imgPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    kind: String,
) {
    if (kind == "video") videoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
    else imgPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/**
 * Opens the picker at once when every media permission is held. Otherwise it stores the kind and
 * requests them, and photoPerm's callback opens the picker after a full grant.
 */
internal fun pickMedia(
    videoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    imgPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    photoPerm: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    ctx: Context, pendingPick: MutableState<String?>, kind: String,
) {
    val perms = mediaPerms()
    if (perms.all { hasPermission(ctx, it) }) launchPicker(videoPicker, imgPicker, kind)
    else { pendingPick.value = kind; photoPerm.launch(perms) }
}

/**
 * Replaces the message with a matching id through f. If no id matches, the list contents stay
 * unchanged.
 */
private fun updateMsg(msgs: MutableState<List<Msg>>, id: Long, f: (Msg) -> Msg) {
    msgs.value = msgs.value.map { if (it.id == id) f(it) else it }
}

/** Optimistic row (sendState 1) with a negative temporary id; the list follows it to the bottom. */
private fun addPending(msgs: MutableState<List<Msg>>, conv: Conv, msgType: Int, content: String, caption: String = ""): Long {
    // Negative nanoTime values give temporary ids that stay separate from positive server ids.
    val id = -System.nanoTime()
    msgs.value = msgs.value + Msg(id, Api.myId, msgType, content, System.currentTimeMillis(), true, conv.chatType, caption = caption,
        senderName = Api.myName, senderAvatar = Api.myAvatar, sendState = 1)
    return id
}

/** 发图片：每张先显示本地 Uri（pendingUris），上传后发 msg_type 2。 */
internal fun sendImages(ctx: Context, scope: CoroutineScope, conv: Conv, msgs: MutableState<List<Msg>>, pendingUris: SnapshotStateMap<Long, Uri>, uris: List<Uri>) {
    // Each image gets its own row and coroutine, so uploads run concurrently and fail
    // independently.
    for (uri in uris) {
        val id = addPending(msgs, conv, 2, "")
        // pendingUris lets the bubble show the local image while content is still blank.
        pendingUris[id] = uri
        scope.launch {
            val bytes = withContext(Dispatchers.IO) { runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() }
            // An unreadable file marks only this row with SendImageReadFailed, and the other
            // images continue.
            if (bytes == null) { updateMsg(msgs, id, SendImageReadFailed); return@launch }
            val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
            // The extension comes from the MIME subtype, so image/jpeg gives jpg and image/webp
            // gives webp.
            val ext = mime.substringAfter('/').replace("jpeg", "jpg")
            val up = runCatching { Api.upload(bytes, "img_${System.currentTimeMillis()}.$ext", mime) }.getOrNull()
            if (up == null) { updateMsg(msgs, id, SendImageUploadFailed); return@launch }
            // content is set before sendMsg. If the send then fails, resend finds content
            // non-blank and resends the URL without uploading again.
            updateMsg(msgs, id) { it.copy(content = up.first) }
            val r = Api.sendMsg(conv.chatType, conv.peerId, 2, up.first)
            if (r == null) updateMsg(msgs, id, SendImageSendFailed)
            else updateMsg(msgs, id, DoSendAck(r))
        }
    }
}

/** 发视频：复制到缓存取时长，uploadFile 后发 msg_type 4，最后删缓存。 */
internal fun sendVideo(ctx: Context, scope: CoroutineScope, conv: Conv, msgs: MutableState<List<Msg>>, pendingUris: SnapshotStateMap<Long, Uri>, uri: Uri) {
    // The row starts with blank content and the picked Uri in pendingUris, so a failed upload can
    // be retried from the Uri.
    val id = addPending(msgs, conv, 4, "")
    pendingUris[id] = uri
    scope.launch {
        val info = sendVideoInfo(ctx, uri)
        if (info == null) { updateMsg(msgs, id, SendVideoInfoFailed); return@launch }
        // The upload uses the copied file from sendVideoInfo, with the picked Uri's MIME type or
        // video/mp4.
        val up = runCatching { Api.uploadFile(info.first, ctx.contentResolver.getType(uri) ?: "video/mp4") }.getOrNull()
        if (up == null) updateMsg(msgs, id, SendVideoUploadFailed)
        else {
            updateMsg(msgs, id, SendVideoSetUp(up, info))
            // The caption carries the duration in seconds from sendVideoInfo, which bubbles show
            // as the video length.
            val r = Api.sendMsg(conv.chatType, conv.peerId, 4, up.first, caption = info.second.toString())
            updateMsg(msgs, id, if (r == null) SendVideoSendFailed else SendVideoServerMsg(r))
        }
        // The cached copy is deleted after the upload and send, whether they succeeded or failed,
        // but not when sendVideoInfo itself failed.
        sendVideoDeleteFile(info)
    }
}

/** 录音：先要麦克风权限，再开始录并置 recording。 */
internal fun startRecord(ctx: Context, rec: VoiceRecorder, micPerm: ManagedActivityResultLauncher<String, Boolean>, recSec: MutableState<Int>, recording: MutableState<Boolean>) {
    // Without the permission, this only requests it. The user must tap again after granting to
    // start recording.
    if (!hasPermission(ctx, Manifest.permission.RECORD_AUDIO)) { micPerm.launch(Manifest.permission.RECORD_AUDIO); return }
    // The counter resets to 0 only when the recorder actually starts, and otherwise a toast
    // explains the failure.
    if (rec.start(ctx)) { recSec.value = 0; recording.value = true } else toast(ctx, "无法录音")
}

/** 发语音：caption 带秒数，上传后发 msg_type 7；发出后删掉录音文件。 */
internal fun sendVoice(conv: Conv, scope: CoroutineScope, msgs: MutableState<List<Msg>>, listState: LazyListState, ctx: Context, f: File, sec: Int) {
    // content holds the local recording path until upload, so resend can upload the same file
    // again.
    val id = addPending(msgs, conv, 7, f.absolutePath, "$sec")
    scope.launch {
        val bytes = sendVoiceReadBytes(f)
        if (bytes == null) { updateMsg(msgs, id, SendVoiceReadFailed); return@launch }
        val up = runCatching { Api.upload(bytes, f.name, "audio/mp4") }.getOrNull()
        if (up == null) { updateMsg(msgs, id, SendVoiceUploadFailed); return@launch }
        // After upload, SendVoiceSetUp applies the uploaded result to the row before sendMsg.
        updateMsg(msgs, id, SendVoiceSetUp(up))
        val r = Api.sendMsg(conv.chatType, conv.peerId, 7, up.first, caption = "$sec")
        if (r == null) { updateMsg(msgs, id, SendVoiceSendFailed); return@launch }
        updateMsg(msgs, id, SendVoiceServerMsg(r))
        // The recording is deleted only after a successful send. Every failure path returns
        // earlier and keeps the file for resend.
        sendVoiceDeleteFile(f)
    }
}

/**
 * stop can throw in some player states, so it is wrapped, while release always runs and the
 * playing state is reset.
 */
internal fun stopVoice(player: MutableState<MediaPlayer?>, playing: MutableState<Long>, voicePos: MutableState<Float>) {
    player.value?.let { runCatching { it.stop() }; it.release() }
    player.value = null; playing.value = 0L; voicePos.value = 0f
}

/**
 * Looper.myLooper() is non-null only on a thread with a looper, where a toast can be shown
 * directly.
 */
internal fun toast(ctx: Context, s: String) {
    // A thread without a Looper (socket callbacks, IO) posts it to the main thread.
    if (Looper.myLooper() != null) Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show()
    else Handler(Looper.getMainLooper()).post { Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show() }
}
