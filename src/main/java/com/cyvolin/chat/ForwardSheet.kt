/*
 * Loads the user's friends and groups once when the dialog opens, keeping only groups with a role
 * of at least 1, and lists them in a full-screen dialog where the user builds a set of selected
 * keys. The selection, the busy flag and the done and total counters live in remembered state
 * holders. The same holders are handed to the send, progress and select-all helpers, which read
 * and write them. While busy is true, dismissal and the select-all controls are disabled and a
 * progress bar is shown. toggle flips a single key in that shared selection.
 */
package com.cyvolin.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

// Pick friends/groups and forward the messages to them with progress.

@Composable
fun ForwardSheet(msgs: List<Msg>, onDismiss: () -> Unit, onDone: (ok: Int, fail: Int) -> Unit) {
    // The scope is bound to this composition, so coroutines launched through it are cancelled when
    // the sheet leaves composition.
    val scope = rememberCoroutineScope()
    val friends = remember { mutableStateOf<List<Friend>>(emptyList()) }
    val groups = remember { mutableStateOf<List<Group>>(emptyList()) }
    // Starts true so the list is not drawn until both fetches have finished.
    var loading by remember { mutableStateOf(true) }
    val sel = remember { mutableStateOf(setOf<String>()) } // "f:<id>" / "g:<id>"
    val busy = remember { mutableStateOf(false) }
    // Both counters start at 0 and are passed together to the progress helper.
    val done = remember { mutableStateOf(0) }; val total = remember { mutableStateOf(0) }

    // Keyed on Unit, so it runs once per entry into composition and not on each recomposition.
    LaunchedEffect(Unit) {
        // A failed request becomes an empty list instead of throwing out of the effect. Friends
        // load before groups, one after the other.
        friends.value = runCatching { Api.friends() }.getOrDefault(emptyList())
        // Roles below 1 are dropped. For example, groups with roles 0, 1 and 2 keep only the last
        // two.
        groups.value = runCatching { Api.groups() }.getOrDefault(emptyList()).filter { it.role >= 1 }
        loading = false
    }
    // Rebuilt on every recomposition from the current friend list, so it follows the list once
    // loading ends.
    val friendKeys = friends.value.map { "f:${it.id}" }.toSet()
    // containsAll on an empty set is true, so without the size check all would show as selected
    // when there are no friends.
    val allFriendsSelected = friendKeys.isNotEmpty() && sel.value.containsAll(friendKeys)

    // Back and outside taps do nothing while busy. usePlatformDefaultWidth = false lets the
    // Surface take the full screen width.
    Dialog(onDismissRequest = { if (!busy.value) onDismiss() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = PCARD) { Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().background(PBAR).padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { if (!busy.value) onDismiss() }, content = ComposableSingletonsForwardSheet.cancelLabel)
                Text("转发给", fontWeight = FontWeight.Bold, color = PTXT, fontSize = 17.sp, modifier = Modifier.weight(1f))
                // Enabled only with at least one selected key and no run in progress, so this
                // button cannot start a second send while one is running.
                TextButton(enabled = sel.value.isNotEmpty() && !busy.value,
                    onClick = ForwardSendAction(msgs, scope, sel, busy, done, total, onDone), content = ForwardSendLabel(sel))
            }
            if (busy.value) LinearProgressIndicator(progress = ForwardProgress(total, done), modifier = Modifier.fillMaxWidth())
            if (loading) Box(Modifier.fillMaxSize(), Alignment.Center) { Text("加载中…", color = PSUB) }
            else LazyColumn(Modifier.fillMaxSize()) {
                // The fixed key "fh" keeps the header's identity in the lazy list. The whole row
                // acts as the select-all tap target and is disabled while busy.
                item(key = "fh") { Row(Modifier.fillMaxWidth().clickable(enabled = !busy.value, onClick = ForwardSelectAllClick(allFriendsSelected, friendKeys, sel))
                    .padding(14.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("好友", color = PSUB, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // With no friends the select-all label and checkbox are hidden, which matches
                    // allFriendsSelected being false in that case.
                    if (friendKeys.isNotEmpty()) {
                        Text("全选", color = PSUB, fontSize = 12.sp)
                        Checkbox(checked = allFriendsSelected, onCheckedChange = ForwardSelectAllCheck(friendKeys, sel), enabled = !busy.value)
                    }
                } }
                // The returned lambda is invoked with this LazyListScope, so its items are
                // appended after the header in the same list.
                ForwardSheetColumnContent(friends, busy, sel, groups)(this)
            }
        } }
    }
}

/** Adds [key] to the selection, or removes it when already there. */
internal fun toggle(sel: MutableState<Set<String>>, key: String) {
    // Assigns a new set instead of mutating the old one, so readers of the state see the change.
    // For example, {"f:1"} with "g:2" becomes {"f:1","g:2"}, and toggling "g:2" again removes it.
    sel.value = if (key in sel.value) sel.value - key else sel.value + key
}
