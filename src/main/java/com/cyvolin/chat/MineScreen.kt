/*
 * Shows the signed-in user's "me" page: a profile header, entry rows for the wallet, check-in,
 * lottery, red-packet records, profile and settings pages, an info block, a logout button and a
 * footer line with the installed app version. It loads the profile through Api.me() into local
 * state, and the header and info block read that state. Each entry row only sets an open flag. On
 * the next composition that flag swaps in the matching page, whose close callback clears it again.
 * Logout asks for confirmation in a dialog before it calls the caller's onLogout.
 */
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val MBG @Composable get() = PBG
private val MCARD @Composable get() = PCARD
private val MTXT @Composable get() = PTXT
private val MSUB @Composable get() = PSUB

/**
 * The caller owns what logout means. This screen only asks for confirmation and then invokes
 * onLogout once.
 */
@Composable
fun MineScreen(onLogout: () -> Unit) {
    // Stays null until the first load finishes, and again whenever Api.me() fails, so every use
    // below goes through a safe call with a fallback.
    var me by remember { mutableStateOf<Me?>(null) }
    // Starts true so the header shows the loading text, not the logged-out text, until the first
    // fetch returns. Nothing sets it back to true on later reloads.
    var loading by remember { mutableStateOf(true) }
    // Only the logout button sets this. The dialog after the Column clears it on every exit path.
    var confirm by remember { mutableStateOf(false) }
    var walletOpen by remember { mutableStateOf(false) }
    var profileOpen by remember { mutableStateOf(false) }
    var settingsOpen by remember { mutableStateOf(false) }
    var rpOpen by remember { mutableStateOf(false) }
    var checkinOpen by remember { mutableStateOf(false) }
    var lotteryOpen by remember { mutableStateOf(false) }
    // Keyed on profileOpen, so the profile loads again when the profile page closes, with the
    // edits made there. Any failure in Api.me() leaves me null, and the header then shows the
    // logged-out text.
    LaunchedEffect(profileOpen) { if (!profileOpen) { me = runCatching { Api.me() }.getOrNull(); loading = false } }

    // Each open flag swaps the whole screen for that page and returns early. The checks run in
    // this order, so the first true flag wins. Closing a page only clears its flag, and the scroll
    // position below is reset.
    if (walletOpen) { WalletScreen { walletOpen = false }; return }
    if (profileOpen) { ProfileScreen { profileOpen = false }; return }
    if (settingsOpen) { SettingsScreen { settingsOpen = false }; return }
    if (rpOpen) { RpRecordsScreen { rpOpen = false }; return }
    if (checkinOpen) { CheckinScreen { checkinOpen = false }; return }
    if (lotteryOpen) { LotteryScreen { lotteryOpen = false }; return }

    Column(Modifier.fillMaxSize().background(MBG).verticalScroll(rememberScrollState())) {
        // 标题
        Row(Modifier.fillMaxWidth().background(MCARD).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.Top) {
            Text("我", color = MTXT, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))
        // 个人资料（带「账号 …    ID：…」）
        Row(Modifier.fillMaxWidth().background(MCARD).clickable { profileOpen = true }.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            // With no profile yet, the avatar falls back to the fixed label and an empty avatar
            // string.
            AvatarBox(me?.name ?: "我", me?.avatar ?: "", false, true, 56)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                // The name wins whenever a profile is present. Without one, the loading flag picks
                // the text: null profile and loading true gives the loading text, null profile and
                // loading false gives the logged-out text.
                Text(me?.name ?: if (loading) "加载中…" else "未登录", color = MTXT, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                // A blank or missing username switches to the ID-only form. If me is null, the ID
                // comes from Api.myId. If me exists with username "", it comes from me.id.
                Text(
                    if (me?.username.isNullOrBlank()) "ID：${me?.id ?: Api.myId}" else "账号 ${me?.username}    ID：${me?.id}",
                    color = MSUB, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth().background(MCARD).clickable { walletOpen = true }.padding(horizontal = 16.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("💰", fontSize = 17.sp); Spacer(Modifier.width(10.dp)); Text("我的金币", color = MTXT, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text("›", color = MSUB, fontSize = 18.sp)
        }
        // 每日签到（入口）
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth().background(MCARD).clickable { checkinOpen = true }.padding(horizontal = 16.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("📅", fontSize = 17.sp); Spacer(Modifier.width(10.dp)); Text("每日签到", color = MTXT, fontSize = 15.sp, modifier = Modifier.weight(1f))
            // The reward hint is a fixed label here and is not read from the server.
            Text("每天 +10 积分", color = MSUB, fontSize = 12.sp); Spacer(Modifier.width(6.dp)); Text("›", color = MSUB, fontSize = 18.sp)
        }
        // 积分抽奖（入口）
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth().background(MCARD).clickable { lotteryOpen = true }.padding(horizontal = 16.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("🎁", fontSize = 17.sp); Spacer(Modifier.width(10.dp)); Text("积分抽奖", color = MTXT, fontSize = 15.sp, modifier = Modifier.weight(1f))
            // The cost hint is likewise a fixed label.
            Text("10 积分一次", color = MSUB, fontSize = 12.sp); Spacer(Modifier.width(6.dp)); Text("›", color = MSUB, fontSize = 18.sp)
        }
        // 红包记录 / 个人资料 / 设置
        Spacer(Modifier.height(12.dp))
        Column(Modifier.fillMaxWidth().background(MCARD)) {
            Row(Modifier.fillMaxWidth().clickable { rpOpen = true }.padding(horizontal = 16.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("🧧", fontSize = 16.sp); Spacer(Modifier.width(10.dp)); Text("红包记录", color = MTXT, fontSize = 15.sp, modifier = Modifier.weight(1f))
                Text("›", color = MSUB, fontSize = 18.sp)
            }
            HorizontalDivider(color = PLINE)
            // Opens the same profile page as the header row, so closing it from either entry
            // triggers the reload tied to profileOpen.
            Row(Modifier.fillMaxWidth().clickable { profileOpen = true }.padding(horizontal = 16.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("🙂", fontSize = 16.sp); Spacer(Modifier.width(10.dp)); Text("个人资料（昵称/头像/签名/密码）", color = MTXT, fontSize = 15.sp, modifier = Modifier.weight(1f))
                Text("›", color = MSUB, fontSize = 18.sp)
            }
            HorizontalDivider(color = PLINE)
            Row(Modifier.fillMaxWidth().clickable { settingsOpen = true }.padding(horizontal = 16.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("⚙️", fontSize = 16.sp); Spacer(Modifier.width(10.dp)); Text("设置（深色模式/字体/聊天背景）", color = MTXT, fontSize = 15.sp, modifier = Modifier.weight(1f))
                Text("›", color = MSUB, fontSize = 18.sp)
            }
        }
        // 用户信息条
        Spacer(Modifier.height(12.dp))
        Column(Modifier.fillMaxWidth().background(MCARD)) {
            // Name and account fall back to "-" while the profile is null.
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) { Text("昵称", color = MTXT, fontSize = 15.sp, modifier = Modifier.weight(1f)); Text(me?.name ?: "-", color = MSUB, fontSize = 14.sp) }
            HorizontalDivider(color = PLINE)
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) { Text("账号", color = MTXT, fontSize = 15.sp, modifier = Modifier.weight(1f)); Text(me?.username ?: "-", color = MSUB, fontSize = 14.sp) }
            HorizontalDivider(color = PLINE)
            // This version text is a fixed string, separate from the installed version read for
            // the footer.
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) { Text("版本", color = MTXT, fontSize = 15.sp, modifier = Modifier.weight(1f)); Text("原生版 2.1.0", color = MSUB, fontSize = 14.sp) }
        }
        Spacer(Modifier.height(24.dp))
        // The horizontal padding comes before clip and clickable, so the side margins are neither
        // rounded, filled nor tappable. The vertical padding comes after them, so it sits inside
        // the tappable card.
        Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(10.dp)).background(MCARD).clickable { confirm = true }.padding(vertical = 15.dp), contentAlignment = Alignment.Center) {
            Text("退出登录", color = Color(0xFFE53935), fontSize = 16.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(30.dp))
        // 应用版本（读取安装包信息）
        val appVersion = runCatching { AppCtx.ctx.packageManager.getPackageInfo(AppCtx.ctx.packageName, 0).versionName }.getOrNull() ?: ""
        Text("密聊 v$appVersion\n© 2026 密聊 保留所有权利", color = MSUB, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(24.dp))
    }
    // The dialog is composed after the column and overlays it. Only the confirm button calls
    // onLogout, and it clears the flag first. Tapping outside or cancelling just closes the
    // dialog.
    if (confirm) AlertDialog(onDismissRequest = { confirm = false },
        confirmButton = { TextButton(onClick = { confirm = false; onLogout() }) { Text("退出") } },
        dismissButton = { TextButton(onClick = { confirm = false }) { Text("取消") } },
        title = { Text("退出登录？") }, text = { Text("退出后需重新登录才能收发消息。") })
}
