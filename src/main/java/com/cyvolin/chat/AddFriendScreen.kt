/*
 * Shows the add-friend screen, where a user is found by typed ID, by camera scan or by a QR image
 * picked from the gallery, and the user's own ID and QR code can be shown. AddFriendScreen holds
 * the state, and the search item, scanner and picker all share the same kw, busy, tip, searched
 * and hit values. doSearch fills hit with the first match, and HitCard shows it with a button that
 * sends the friend request. While scanning is true, the scanner replaces the whole screen, and
 * parseQrUserId turns its text into an id before doSearch runs.
 */
package com.cyvolin.chat

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 添加好友：按 ID 搜索、扫一扫、从相册识别二维码，以及我的 ID / 我的二维码。 */
@Composable
fun AddFriendScreen(onBack: () -> Unit, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val kw = remember { mutableStateOf("") }
    val tip = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val searched = remember { mutableStateOf(false) }
    val hit = remember { mutableStateOf<UserHit?>(null) }
    val scanning = remember { mutableStateOf(false) }
    val qrOpen = remember { mutableStateOf(false) }
    val me = remember { mutableStateOf<Me?>(null) }
    // Loads the own profile once for the QR dialog. A failed call leaves it null instead of
    // breaking the screen, so the dialog must cope with a null value.
    LaunchedEffect(Unit) { me.value = runCatching { Api.me() }.getOrNull() }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // busy is set before the coroutine starts, so the screen shows work right after the
            // picker returns. A cancelled pick gives a null uri and changes nothing.
            busy.value = true
            scope.launch { pickQrSearch(ctx, uri, busy, kw, scope, tip, searched, hit) }
        }
    }

    // While scanning, the scanner is the only content, and the early return skips the list and the
    // QR dialog. A scan result first leaves scan mode and searches only when the text parses to a
    // positive id.
    if (scanning.value) {
        QrScanScreen(onBack = { scanning.value = false }, onResult = { text ->
            scanning.value = false
            val id = parseQrUserId(text)
            if (id == null) toast(ctx, "这不是用户二维码")
            else { kw.value = id.toString(); doSearch(scope, tip, busy, searched, hit, id.toString()) }
        })
        return
    }
    // The list stacks, in order, the search item, the optional hit card, the scan entries and the
    // own-ID row.
    Column(Modifier.fillMaxSize().background(CBG)) {
        TopBar("添加好友", onBack)
        LazyColumn(Modifier.fillMaxSize()) {
            item { AddFriendSearchItem(kw, scope, tip, busy, searched, hit).invoke(this) }
            // The card item exists only while a hit is held. doSearch clears hit at the start of
            // every search, so the card disappears while a new search runs.
            hit.value?.let { h -> item { HitCard(h, scope, onDone) } }
            item { AddFriendScanItem(scanning, picker).invoke(this) }
            item { Spacer(Modifier.height(10.dp)); MyIdRow(ctx, qrOpen) }
        }
    }
    // Drawn after the column so it overlays the screen. me may still be null if the profile load
    // is pending or failed.
    if (qrOpen.value) MyQrDialog(me.value, onClose = { qrOpen.value = false })
}

/** Searches users by [kw]; the first hit goes to [hit], none gives the tip "未找到该用户". */
internal fun doSearch(
    scope: CoroutineScope, tip: MutableState<String>, busy: MutableState<Boolean>,
    searched: MutableState<Boolean>, hit: MutableState<UserHit?>, kw: String,
) {
    // Clears the old result and tip before the request, so a failed or empty search never leaves
    // the previous user on screen.
    busy.value = true; tip.value = ""; hit.value = null
    scope.launch {
        val r = runCatching { Api.searchUser(kw.trim()) }
        // runCatching captures any exception, so busy and searched are reset on both success and
        // failure.
        busy.value = false; searched.value = true
        // Only the first result is kept, so two matches show just the first one. An empty list
        // leaves hit null and sets the not-found tip, and a failure shows the exception message,
        // or nothing after the prefix when it has none.
        r.onSuccess { hit.value = it.firstOrNull(); if (it.isEmpty()) tip.value = "未找到该用户" }
            .onFailure { tip.value = "搜索失败：" + (it.message ?: "") }
    }
}

/** User id of a QR text: "vline:u:<uid>" (QrCode.payload) or a bare "<uid>"; null for anything else. */
internal fun parseQrUserId(text: String): Long? =
    text.trim().removePrefix("vline:u:").toLongOrNull()?.takeIf { it > 0 }

/** Row with a title, a subtitle and a chevron. */
@Composable
internal fun AddRow(title: String, sub: String, onClick: () -> Unit) {
    // The whole row is the click target. weight(1f) lets the text column take all width left of
    // the chevron.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = PTXT, fontSize = 15.sp)
            Text(sub, color = PSUB, fontSize = 12.sp)
        }
        Text("›", color = PSUB, fontSize = 18.sp)
    }
}

/** The found user with a button that sends a friend request (Api.addFriend). */
@Composable
private fun HitCard(h: UserHit, scope: CoroutineScope, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // sending disables the button while a request is in flight, so repeated taps can't start a
    // second request for the same card.
    val sending = remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(top = 10.dp).background(PCARD).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        AvatarBox(h.name, h.avatar, false, false, 44)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(h.name, color = PTXT, fontSize = 15.sp)
            Text("ID：${h.id}", color = PSUB, fontSize = 12.sp)
        }
        Button(onClick = {
            sending.value = true
            scope.launch {
                // addFriend yields an (ok, message) pair. A thrown exception becomes (false, its
                // message or a default text), so the toast always has something to show.
                val (ok, msg) = runCatching { Api.addFriend(h.id) }.getOrElse { false to (it.message ?: "发送失败") }
                sending.value = false
                toast(ctx, msg)
                // onDone runs only when the server reports success. On failure the card stays for
                // another try.
                if (ok) onDone()
            }
        }, enabled = !sending.value, shape = RoundedCornerShape(10.dp)) { Text("加好友") }
    }
}
