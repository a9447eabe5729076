/*
 * Renders the profile page: a header with the avatar, account name and ID, then rows that open
 * dialogs for the QR code, nickname, signature and password, plus the two dialog composables those
 * rows use. ProfileScreen keeps the loaded Me in Compose state and refetches it through reload()
 * on first composition and after each successful avatar upload or text save. Each row only sets a
 * boolean flag, and the matching dialog is composed at the end of ProfileScreen while that flag is
 * true. EditTextDialog hands the edited text back to its caller, while ChangePwdDialog submits the
 * password change itself and calls onClose after a success.
 */
package com.cyvolin.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 个人资料：改头像 / 昵称 / 签名 / 改登录密码 / 查看 ID / 二维码 */
@Composable
fun ProfileScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until the first Api.me() call succeeds, and set back to null whenever a reload fails,
    // because runCatching turns any exception into null. While it is null, the UI falls back to
    // placeholders such as 我, - and Api.myId.
    var me by remember { mutableStateOf<Me?>(null) }
    // True from the moment an image is picked until the upload result arrives. It draws the
    // spinner overlay on the avatar and disables the change-avatar link, so a second pick can't
    // start meanwhile.
    var uploading by remember { mutableStateOf(false) }
    var qrOpen by remember { mutableStateOf(false) }
    var nickOpen by remember { mutableStateOf(false) }
    var sigOpen by remember { mutableStateOf(false) }
    var pwdOpen by remember { mutableStateOf(false) }

    // Each call launches a new coroutine in the screen's scope. If calls overlap, they can finish
    // in any order, and whichever finishes last sets me.
    fun reload() { scope.launch { me = runCatching { Api.me() }.getOrNull() } }
    // Keyed on Unit, so the initial load runs once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { reload() }

    // The picker yields null when the user backs out without choosing, and the early return then
    // leaves uploading untouched.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // Set before the coroutine starts so the overlay appears at once. Both the read-failure
        // branch and the upload path clear it again.
        uploading = true
        scope.launch {
            val bytes = withContext(Dispatchers.IO) {
                // Runs on the IO dispatcher. A null stream and any exception during the read both
                // end up as null bytes.
                runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            }
            if (bytes == null) { uploading = false; toast(ctx, "读取图片失败"); return@launch }
            // The file name is made distinct per upload with the current millisecond timestamp,
            // and the content type is fixed as image/jpeg. A null URL counts as failure.
            val url = withContext(Dispatchers.IO) { uploadAvatar("avatar_${System.currentTimeMillis()}.jpg", bytes, "image/jpeg") }
            uploading = false
            // On success the profile is refetched rather than patched locally, so the avatar value
            // shown next comes from Api.me().
            if (url != null) { toast(ctx, "头像已更新"); reload() } else toast(ctx, "头像上传失败")
        }
    }

    Column(Modifier.fillMaxSize().background(PBG)) {
        // 顶栏
        Row(Modifier.fillMaxWidth().background(PCARD).padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("‹", fontSize = 26.sp, color = PTXT,
                modifier = Modifier.clickable { onBack() }.padding(horizontal = 6.dp, vertical = 0.dp))
            Text("个人资料", color = PTXT, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(10.dp))

        // 头部：头像 + 账号 + ID
        Column(Modifier.fillMaxWidth().background(PCARD).padding(vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.Center) {
                // Shows the name 我 and an empty avatar string until the profile loads. It uses the
                // same 76 as the overlay box below, so the spinner sits over the avatar.
                AvatarBox(me?.name ?: "我", me?.avatar ?: "", false, true, 76)
                if (uploading) {
                    Box(Modifier.size(76.dp).clip(RoundedCornerShape(8.dp))
                        .background(Color(0x66000000)), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(22.dp),
                            color = Color.White, strokeWidth = 2.dp)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("点击更换头像", color = Color(0xFF3C7DF6), fontSize = 12.sp,
                modifier = Modifier.clickable(enabled = !uploading) {
                    picker.launch(PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageOnly))
                }.padding(6.dp))
            // Because the chain is null-safe, the account line is hidden both before loading and
            // when the username is empty or blank.
            if (!me?.username.isNullOrBlank()) {
                Text("账号 ${me?.username}", color = PSUB, fontSize = 12.sp)
                Spacer(Modifier.height(2.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Before the profile loads, the ID shown here, and the one copied below, is
                // Api.myId.
                Text("ID：${me?.id ?: Api.myId}", color = PSUB, fontSize = 13.sp)
                Spacer(Modifier.width(8.dp))
                Text("复制", color = Color(0xFF3C7DF6), fontSize = 12.sp,
                    modifier = Modifier.clickable {
                        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // Copies the same fallback value shown in the label, converted to text.
                        cm.setPrimaryClip(ClipData.newPlainText("id", (me?.id ?: Api.myId).toString()))
                        toast(ctx, "ID 已复制")
                    }.padding(horizontal = 4.dp, vertical = 2.dp))
            }
        }

        Spacer(Modifier.height(12.dp))
        Column(Modifier.fillMaxWidth().background(PCARD)) {
            // 我的二维码
            Row(Modifier.fillMaxWidth().clickable { qrOpen = true }
                .padding(horizontal = 16.dp, vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("我的二维码", Modifier.weight(1f), color = PTXT, fontSize = 15.sp)
                Text("扫码加我", color = PSUB, fontSize = 12.sp)
                Text("  ›", color = PSUB, fontSize = 16.sp)
            }
            HorizontalDivider(color = PLINE)
            // 昵称
            Row(Modifier.fillMaxWidth().clickable { nickOpen = true }
                .padding(horizontal = 16.dp, vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("昵称", Modifier.weight(1f), color = PTXT, fontSize = 15.sp)
                Text(me?.name ?: "-", color = PSUB, fontSize = 14.sp)
                Text("  ›", color = PSUB, fontSize = 16.sp)
            }
            HorizontalDivider(color = PLINE)
            // 个性签名
            Row(Modifier.fillMaxWidth().clickable { sigOpen = true }
                .padding(horizontal = 16.dp, vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("个性签名", Modifier.weight(1f), color = PTXT, fontSize = 15.sp)
                // An empty or whitespace-only signature shows 未填写. A long one is cut to one line
                // at 180dp with an ellipsis.
                Text((me?.signature ?: "").ifBlank { "未填写" },
                    color = PSUB, fontSize = 13.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 180.dp))
                Text("  ›", color = PSUB, fontSize = 16.sp)
            }
        }

        Spacer(Modifier.height(12.dp))
        // 修改登录密码
        Column(Modifier.fillMaxWidth().background(PCARD)) {
            Row(Modifier.fillMaxWidth().clickable { pwdOpen = true }
                .padding(horizontal = 16.dp, vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("修改登录密码", Modifier.weight(1f), color = PTXT, fontSize = 15.sp)
                Text("›", color = PSUB, fontSize = 16.sp)
            }
        }

        Spacer(Modifier.height(30.dp))
        // These limits match the maxLen values, 20 and 60, passed to the two EditTextDialog calls
        // below.
        Text("昵称最多 20 个字，签名最多 60 个字",
            modifier = Modifier.fillMaxWidth(),
            color = PSUB, fontSize = 11.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
    }

    // ===== 弹窗 =====
    if (qrOpen) {
        // Receives the profile even while it is null; the trailing lambda clears qrOpen to close
        // the dialog.
        MyQrDialog(me) { qrOpen = false }
    }
    if (nickOpen) {
        // Starts from the current name and caps input at 20 characters. Cancel or an outside tap
        // only clears nickOpen.
        EditTextDialog("修改昵称", me?.name ?: "", 20, "请输入昵称",
            onClose = { nickOpen = false },
            onSave = { v ->
                scope.launch {
                    // Null goes in the signature slot, so the nickname is the only value supplied.
                    val (ok, msg) = Api.updateProfile(v, null)
                    // The dialog closes on either outcome, so a failed save is reported only
                    // through the toast.
                    nickOpen = false
                    toast(ctx, if (!ok) "昵称保存失败：$msg" else "昵称已更新")
                    if (ok) {
                        // The local copy is patched first so the new name shows at once. It is
                        // then handed to Api.saveMe before the refetch.
                        me = me?.copy(name = v)
                        Api.saveMe(me); reload()
                    }
                }
            })
    }
    if (sigOpen) {
        EditTextDialog("个性签名", me?.signature ?: "", 60, "一句话介绍自己",
            onClose = { sigOpen = false },
            onSave = { v ->
                scope.launch {
                    // Mirrors the nickname save with the arguments swapped: the name slot is null
                    // and the signature goes second.
                    val (ok, msg) = Api.updateProfile(null, v)
                    sigOpen = false
                    toast(ctx, if (!ok) "签名保存失败：$msg" else "签名已更新")
                    if (ok) {
                        // Same order as the nickname path: patch locally, save, then refetch.
                        me = me?.copy(signature = v)
                        Api.saveMe(me); reload()
                    }
                }
            })
    }
    if (pwdOpen) {
        // The dialog makes the password request itself, so this screen only supplies onClose to
        // clear pwdOpen.
        ChangePwdDialog(onClose = { pwdOpen = false }, onSubmit = { _, _ -> })
    }
}

// ---------- 编辑文本弹窗（昵称 / 签名）----------
@Composable
fun EditTextDialog(
    title: String, initial: String, maxLen: Int, placeholder: String,
    onClose: () -> Unit, onSave: (String) -> Unit
) {
    // Seeded from initial only once. remember has no key, so a change to initial while the dialog
    // stays open does not reset the text.
    var v by remember { mutableStateOf(initial) }
    // Save passes the current text to onSave but does not close the dialog. Closing is left to the
    // caller, which clears its own flag inside its onSave coroutine.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = { onSave(v) }) { Text("保存") } },
        dismissButton = { TextButton(onClick = onClose) { Text("取消") } },
        title = { Text(title) },
        text = {
            Column {
                // An edit that would exceed maxLen is dropped whole rather than truncated: pasting
                // 25 characters into an empty nickname field (maxLen 20) leaves it empty. Limits
                // of 30 or less give a single-line field, so the nickname field is single-line and
                // the signature field (60) may wrap.
                OutlinedTextField(
                    value = v, onValueChange = { if (it.length <= maxLen) v = it },
                    singleLine = maxLen <= 30, modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(placeholder) }
                )
                // Counts String.length, so three typed Chinese characters show 3 / 20.
                Text("${v.length} / $maxLen", color = PSUB, fontSize = 11.sp,
                    modifier = Modifier.padding(top = 4.dp))
            }
        }
    )
}

// ---------- 修改登录密码弹窗 ----------
@Composable
fun ChangePwdDialog(onClose: () -> Unit, onSubmit: (String, String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var old by remember { mutableStateOf("") }
    var n1 by remember { mutableStateOf("") }
    var n2 by remember { mutableStateOf("") }
    // While a request is in flight, this disables both buttons and ignores outside-tap dismissal.
    var busy by remember { mutableStateOf(false) }
    // Shown under the fields when not blank. It is cleared when a new submit passes validation.
    var err by remember { mutableStateOf("") }
    // Checks run in order and stop at the first problem: a blank old or new password, then a
    // mismatch between the two new entries, then a new password shorter than 6 characters. For
    // example, 12345 typed twice fails only the length check. A blank confirmation with a filled
    // new password is caught by the mismatch check.
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            TextButton(enabled = !busy, onClick = {
                if (old.isBlank() || n1.isBlank()) { err = "请填写完整"; return@TextButton }
                if (n1 != n2) { err = "两次新密码不一致"; return@TextButton }
                if (n1.length < 6) { err = "新密码不能少于 6 位"; return@TextButton }
                busy = true; err = ""
                // 弹窗自行提交修改，成功后关闭，失败时在弹窗内提示
                scope.launch {
                    // Only a success code counts; otherwise the server's message is shown after
                    // 修改失败：. busy is cleared first so the buttons re-enable on either path.
                    val (ok, r) = Api.changePassword(old, n1)
                    busy = false
                    if (ok) {
                        // The toast uses the dialog's own context. onClose then lets the caller
                        // remove the dialog; in ProfileScreen it clears pwdOpen.
                        Toast.makeText(ctx, "密码已修改", Toast.LENGTH_SHORT).show()
                        onClose()
                    } else err = "修改失败：$r"
                }
            }) { Text(if (busy) "提交中…" else "确定") }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onClose) { Text("取消") } },
        title = { Text("修改登录密码") },
        text = {
            Column {
                OutlinedTextField(value = old, onValueChange = { old = it },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    label = { Text("旧密码") })
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = n1, onValueChange = { n1 = it },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    label = { Text("新密码（≥6 位）") })
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = n2, onValueChange = { n2 = it },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    label = { Text("确认新密码") })
                // Only one message is held at a time: the most recent validation or server error.
                if (err.isNotBlank()) {
                    Text(err, color = Color(0xFFE53935), fontSize = 12.sp,
                        modifier = Modifier.padding(top = 6.dp))
                }
            }
        }
    )
}
