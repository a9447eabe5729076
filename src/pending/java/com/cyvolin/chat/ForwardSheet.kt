package com.cyvolin.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

// Service account id; it is never offered as a forward target.
private const val SVC_ID = 154L

// Pick friends/groups and forward the messages to them with progress.

@Composable
fun ForwardSheet(msgs: List<Msg>, onDismiss: () -> Unit, onDone: (ok: Int, fail: Int) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var friends by remember { mutableStateOf<List<Friend>>(emptyList()) }
    var groups by remember { mutableStateOf<List<Group>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var sel by remember { mutableStateOf(setOf<String>()) } // "f:<id>" / "g:<id>"
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(0) }; var total by remember { mutableStateOf(0) }

    LaunchedEffect(Unit) {
        friends = runCatching { Api.friends() }.getOrDefault(emptyList())
        // A failed load shows an empty list instead of an error. Only groups with role of at least
        // 1 are offered.
        groups = runCatching { Api.groups() }.getOrDefault(emptyList()).filter { it.role >= 1 }
        loading = false
    }
    fun toggle(k: String) { sel = if (sel.contains(k)) sel - k else sel + k }

    // The service account is left out here, so Select all never adds it and Clear all removes only
    // friends, leaving groups selected.
    val friendKeys = friends.filter { it.id != SVC_ID }.map { "f:${it.id}" }.toSet()
    // containsAll on an empty set is true, so without the size check "Clear all" would show when
    // there are no friends.
    val allFriendsSelected = friendKeys.isNotEmpty() && sel.containsAll(friendKeys)

    fun send() {
        // Snapshot the selection so toggles made during the send don't change the targets.
        val targets = sel.toList(); total = targets.size; done = 0; busy = true
        scope.launch {
            var ok = 0; var fail = 0
            for (t in targets) {
                val gid = if (t.startsWith("g:")) t.substring(2).toLongOrNull() else null
                val fid = if (t.startsWith("f:")) t.substring(2).toLongOrNull() else null
                for (m in msgs) {
                    // A key whose id won't parse, or a friend id of 0, counts one failure per
                    // message rather than one per target.
                    val fid2 = fid ?: 0L; if (gid == null && fid2 == 0L) { fail++; continue }
                    // Only friend targets are end-to-end; a group forward of an E2E message sends
                    // its stored content as is.
                    val e2e = (gid == null) && m.e2e

                    // 1) text. E2E messages are re-encrypted with the destination friend's public key.
                    var text: String? = null
                    // Use the cached key if it is valid base64, else fetch it from the user record
                    // and pin it when non-empty. If it is still invalid after decoding, this
                    // message fails and is not sent.
                    if (e2e) { var f2 = friendPub(fid2); if (!isB64Pub(f2)) { f2 = runCatching { var d = Api.user(fid2); val p = optPub(d, "pubkey", "x25519_pub", "pub"); val ed = optStr(d, "ed_pub")
                    if (p.isNotEmpty()) { Pins.rememberSpki(fid2, p, ed) }; p }.getOrDefault("") }; f2 = d64(f2); text = if (isB64Pub(f2)) e2eEncrypt(f2, m.content ?: "") else { fail++; continue } } else text = m.content
                    // 2) attachments (anything with localPath)
                    var ids = mutableListOf<Long>()
                    // An upload failure counts as a failure and skips sending this message.
                    if (!m.localPath.isNullOrEmpty()) { val up = uploadMedia(e2e, gid ?: fid2, m.localPath); if (up != null) ids.add(up); else { fail++; continue } }
                    val r = if (e2e) { val d = Api.send(fid2, content = text, type = m.type, mtime = null, attachmentIds = ids.map{it.toLong()}); d }
                            else if (gid != null) Api.send(null, groupId = gid, content = m.content, type = m.type, attachmentIds = ids.map{it.toLong()})
                            else { var d = Api.send(fid2, content = m.content, type = m.type, attachmentIds = ids.map{it.toLong()}); d }
                    // Every pass of the message loop adds exactly one to ok or fail, so ok + fail
                    // = targets × messages; 3 targets and 2 messages report 6 in total.
                    if (r.ok) ok++; else fail++
                }
                // Progress counts targets, not messages, so the bar moves once per recipient.
                done++
            }
            busy = false; onDone(ok, fail)
        }
    }

    // Dismissal is ignored while sending, so onDone is reached before the sheet closes.
    Dialog(onDismissRequest = { if (!busy) onDismiss() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = Color.White) { Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().background(RADBG).statusBarsPadding().padding(horizontal = 8.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { if (!busy) onDismiss() }) { Icon(Icons.Filled.Close, "x", tint = VLText) }
                Text("Forward to…", fontWeight = FontWeight.Bold, color = VLText, fontSize = 17.sp, modifier = Modifier.weight(1f))
                TextButton(enabled = sel.isNotEmpty() && !busy, onClick = { send() }) { Text("Send", color = if (sel.isNotEmpty() && !busy) VLAccent else VLTextFade, fontWeight = FontWeight.Bold, fontSize = 16.sp) }
            }
            // Guards the 0/0 division before total is set.
            if (busy) LinearProgressIndicator(progress = { if (total == 0) 0f else done / total.toFloat() }, modifier = Modifier.fillMaxWidth(), color = VLAccent)
            if (loading) Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = VLAccent) }
            else LazyColumn(Modifier.fillMaxSize()) {
                item { Row(Modifier.fillMaxWidth().padding(16.dp, 12.dp, 8.dp, 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("FRIENDS", color = VLTextFade, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    if (friendKeys.isNotEmpty()) TextButton(enabled = !busy, onClick = { sel = if (allFriendsSelected) sel - friendKeys else sel + friendKeys }) { Text(if (allFriendsSelected) "Clear all" else "Select all", color = VLAccent, fontSize = 13.sp) }
                } }
                items(friends.filter { it.id != SVC_ID }) { f ->
                    val k = "f:${f.id}"; ForwardRow(VlineMarks.initial(f.name), f.name, "friend", sel.contains(k)) { toggle(k) }
                }
                if (groups.isNotEmpty()) { item { Text("GROUPS", color = VLTextFade, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp, 14.dp, 16.dp, 6.dp)) }
                    items(groups) { g -> val k = "g:${g.id}"; ForwardRow(VlineMarks.initial(g.name), g.name, "group", sel.contains(k)) { toggle(k) } } }
            }
        } }
    }
}
