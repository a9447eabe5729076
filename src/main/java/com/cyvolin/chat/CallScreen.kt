/*
 * Draws the voice-call interface from a CallCenter.Ui snapshot and turns stored call records into
 * chat text. CallScreen picks its controls by comparing the ui.stage string, and MiniCallBar shows
 * the same call as a small top-right bar. Neither composable keeps call state of its own: each
 * button calls an action function such as AcceptCallAction, or launches the microphone permission
 * request. The answer to that request is routed by the stage in effect when it arrives.
 */
package com.cyvolin.chat

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/*
 * 通话 UI。两种形态：
 *   全屏（CallScreen）：来电振铃 / 拨出等待 / 通话中。
 *   悬浮条（MiniCallBar）：缩小后的通话条，可随时回全屏。
 */

@Composable
fun CallScreen(ui: CallCenter.Ui) {
    // The launcher is created on every composition so the needperm button below can launch it. A
    // grant while the stage is "needperm" goes to onPermGrantedForAnswer, a grant in any other
    // stage goes to onPermGranted, and a refusal always calls onPermDenied.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) {
            if (ui.stage == "needperm") CallCenter.onPermGrantedForAnswer() else CallCenter.onPermGranted()
        } else {
            CallCenter.onPermDenied()
        }
    }
    // Minutes are not wrapped into hours: 125 seconds gives "02:05" and 3725 gives "62:05".
    // Outside the connected stage the string stays empty, which hides the timer row further down.
    val timeText = if (ui.stage == "connected") String.format("%02d:%02d", ui.seconds / 60, ui.seconds % 60) else ""

    // 通话全屏期间保持屏幕常亮，组件卸载时恢复原来的设置。
    val view = LocalView.current
    // Keyed on Unit, the effect runs once when the screen enters composition, not on every new Ui.
    // The previous flag is read before it is forced on so it can be passed to KeepScreenOnEffect,
    // which as the block's last expression must supply the DisposableEffectResult that Compose
    // runs on disposal.
    DisposableEffect(Unit) {
        val old = view.keepScreenOn
        view.keepScreenOn = true
        KeepScreenOnEffect(view, old)
    }

    Box(Modifier.fillMaxSize().background(Color(0xFF14181F))) {
        // 缩小按钮：右上角，来电振铃 / 已结束态不提供。
        if (ui.stage != "incoming" && ui.stage != "ended") {
            // The outer padding comes before clip and clickable, so it only offsets the pill from
            // the corner. The inner padding comes after clickable, so the text margin is part of
            // the tappable area.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 28.dp, end = 20.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0x33FFFFFF))
                    .clickable { MinimizeCallAction() }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                Text("缩小", color = Color(0xFFE8EDF5), fontSize = 13.sp)
            }
        }
        Column(
            Modifier.fillMaxSize().padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(88.dp))
            // take(1) keeps the first character. An empty name, or one starting with whitespace,
            // is blank and falls back to the emoji placeholder.
            Box(
                Modifier.size(104.dp).clip(CircleShape).background(Color(0xFF2A3240)),
                contentAlignment = Alignment.Center,
            ) { Text(text = ui.peerName.take(1).ifBlank { "👤" }, color = Color(0xFFE8EDF5), fontSize = 40.sp, fontWeight = FontWeight.Medium) }
            Spacer(Modifier.height(18.dp))
            Text(ui.peerName.ifBlank { "对方" }, color = Color(0xFFF2F5FA), fontSize = 21.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(10.dp))
            Text(ui.text, color = Color(0xFF9AA5B5), fontSize = 14.sp, textAlign = TextAlign.Center)
            if (timeText.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(timeText, color = Color(0xFF6ED39A), fontSize = 16.sp)
            }

            // The weighted spacer takes all leftover height, pushing the controls toward the
            // bottom, and the fixed 56dp spacer after them acts as the bottom margin.
            Spacer(Modifier.weight(1f))

            // Exactly one control block is shown. Incoming gets reject and accept, needperm gets
            // cancel plus the permission request, and ended gets a blank line. Every other stage,
            // including ringing and connected, gets mute, hang-up and speaker.
            if (ui.stage == "incoming") {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                    CallBtn(icon = "✕", label = "拒绝", bg = Color(0xFFE5484D)) { RejectCallAction() }
                    CallBtn(icon = "📞", label = "接听", bg = Color(0xFF22C55E), big = true) { AcceptCallAction() }
                }
            } else if (ui.stage == "needperm") {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("通话需要麦克风权限，点下面开启后继续", color = Color(0xFF7C8798), fontSize = 12.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                        CallBtn(icon = "✕", label = "取消", bg = Color(0xFF3A4353)) { HangupCallAction() }
                        CallBtn(icon = "🎙", label = "开启", bg = Color(0xFF3C7DF6), big = false) {
                            // Requests RECORD_AUDIO; the outcome comes back through permLauncher's
                            // callback above, not here.
                            permLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                }
            } else if (ui.stage == "ended") {
                // 已结束：只留一行占位文字。
                Text(" ", fontSize = 14.sp)
            } else {
                // 其余阶段：静音 / 挂断(大) / 免提；主叫方振铃时挂断键显示"取消"。
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                    CallBtn(
                        icon = "🎙",
                        label = if (ui.muted) "已静音" else "静音",
                        bg = if (ui.muted) Color(0xFFE0A33E) else Color(0xFF2A3240),
                    ) { ToggleCallMuteAction() }
                    // The hang-up button keeps one action in every case; only its label changes,
                    // to the cancel wording when this side is the caller and the stage is ringing.
                    CallBtn(
                        icon = "📵",
                        label = if (ui.role == "caller" && ui.stage == "ringing") "取消" else "挂断",
                        bg = Color(0xFFE5484D), big = true,
                    ) { ScreenHangupAction() }
                    CallBtn(
                        icon = "🔊",
                        label = "免提",
                        bg = if (ui.speaker) Color(0xFFE0A33E) else Color(0xFF2A3240),
                    ) { ToggleSpeakerAction() }
                }
            }
            Spacer(Modifier.height(56.dp))
        }
    }
}

@Composable
private fun CallBtn(icon: String, label: String, bg: Color, big: Boolean = false, onClick: () -> Unit) {
    // big sets both the circle size (72dp against 62dp) and the icon size (26sp against 22sp),
    // while the label size stays the same.
    val size = if (big) 72.dp else 62.dp
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // clip comes before clickable so the touch ripple is confined to the circle.
        Box(
            Modifier.size(size).clip(CircleShape).background(bg).clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { Text(icon, fontSize = if (big) 26.sp else 22.sp) }
        Spacer(Modifier.height(8.dp))
        Text(label, color = Color(0xFF9AA5B5), fontSize = 12.sp)
    }
}

/* 通话记录消息的展示文案（content 为 JSON：s 为结果，d 为通话秒数） */
fun callRecordText(content: String, mine: Boolean): String {
    // Any parse failure, such as content that is not a JSON object, is caught, and the function
    // returns the generic voice-call text instead of throwing.
    return try {
        val o = JSONObject(content)
        // optString and optInt return "" and 0 for missing keys. A record without s therefore
        // falls to the else branch, and an answered record without d shows 00:00.
        val s = o.optString("s")
        val d = o.optInt("d")
        // mine picks the wording from this side's view for missed, rejected and canceled. For the
        // answered case, d = 75 gives 01:15.
        when (s) {
            "missed" -> "📞 " + if (mine) "对方未接听" else "未接来电"
            "rejected" -> "📞 " + if (mine) "对方已拒绝" else "已拒绝"
            "answered" -> "📞 通话时长 " + String.format("%02d:%02d", d / 60, d % 60)
            "canceled" -> "📞 " + if (mine) "已取消" else "对方已取消"
            "busy" -> "📞 对方忙线"
            else -> "📞 语音通话"
        }
    } catch (_: Throwable) {
        "📞 语音通话"
    }
}

/*
 * 通话最小化悬浮条，位于右上角。
 * 点"放大" → 回全屏；点"挂断" → 结束通话。
 */
@Composable
fun MiniCallBar(ui: CallCenter.Ui) {
    // While connected, the subtitle shows the same mm:ss timer as the full screen; in other stages
    // it shows ui.text.
    val isConn = ui.stage == "connected"
    val label = if (isConn) String.format("%02d:%02d", ui.seconds / 60, ui.seconds % 60) else ui.text
    // The full-size Box is only a positioning frame: the bar is aligned to its top-end corner,
    // 56dp from the top.
    Box(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = 56.dp, end = 12.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xEE1E2530))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(28.dp).clip(CircleShape).background(Color(0xFF2A3240)), contentAlignment = Alignment.Center) {
                Text(ui.peerName.take(1).ifBlank { "👤" }, color = Color(0xFFE8EDF5), fontSize = 13.sp)
            }
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.Start) {
                Text(ui.peerName.ifBlank { "对方" }, color = Color(0xFFF2F5FA), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Text(label, color = Color(0xFF6ED39A), fontSize = 11.sp)
            }
            Spacer(Modifier.width(10.dp))
            // Each text button clips, then becomes clickable, then pads, so its tap target
            // includes the padding and its ripple has rounded corners. Restore and hang-up go to
            // separate action functions.
            Text("放大", color = Color(0xFF9CC7FF), fontSize = 12.sp, modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable { RestoreCallAction() }.padding(horizontal = 8.dp, vertical = 4.dp))
            Text("挂断", color = Color(0xFFFFB4B4), fontSize = 12.sp, modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable { MiniBarHangupAction() }.padding(horizontal = 8.dp, vertical = 4.dp))
        }
    }
}
