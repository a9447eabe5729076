/*
 * Renders a check-in screen that fetches status once on first composition and shows a spinner, or
 * an error with a retry button, until data arrives. Once data is present it draws a points
 * summary, a month grid and a check-in button. Three remembered states tie this together: load()
 * fills data or err, and the top-level branch reads them. The button sets busy, calls the check-in
 * API, shows a toast and calls load() again, so the grid and totals refresh from the server.
 * Highlighted days come from the server's month_signed list, while the weekday offset and today's
 * date come from the device clock.
 */
package com.cyvolin.chat

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// 签到中心：月历高亮已签日期，显示连签天数与积分
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CheckinScreen(onBack: () -> Unit) {
    // ctx is captured here because the Toast is shown later from inside the button's coroutine,
    // outside the composable scope.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // data stays null until the first successful load. After that, a failed reload only sets err,
    // and err is displayed only while data is null, so the previous content stays on screen.
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }

    // Local helper used by the first-entry effect, the retry button and the refresh after a
    // check-in. Each call launches its own coroutine, so overlapping calls are possible and
    // whichever finishes last sets the state.
    fun load() {
        scope.launch {
            // runCatching turns any thrown exception into null, so a failed request and a null
            // reply both end in the network-error text below.
            val r = runCatching { Api.checkinStatus() }.getOrNull()
            if (r != null && r.optInt("code") == 200) {
                // A non-200 reply with a blank message shows "加载失败". A null reply shows the
                // network message.
                data.value = r.optJSONObject("data"); err.value = ""
            } else err.value = r?.optString("message")?.ifBlank { "加载失败" } ?: "网络异常，请重试"
        }
    }
    // The Unit key runs this once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(PBG)) {
        TopAppBar(
            title = { Text("签到中心", color = Color.White) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "返回", tint = Color.White) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = PBAR)
        )
        val d = data.value
        if (d == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // A blank err while data is null means the first request is still pending.
                if (err.value.isBlank()) CircularProgressIndicator()
                else Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(err.value, color = PSUB, fontSize = 14.sp); Spacer(Modifier.height(12.dp))
                    OutlinedButton(onClick = { load() }) { Text("重试") }
                }
            }
            // This returns only from the Column content lambda, so the summary, grid and button
            // are skipped until data exists.
            return@Column
        }

        val perDay = d.optInt("per_day", 10)
        // If today_points is missing, the button label falls back to per_day, which itself
        // defaults to 10.
        val todayPts = d.optInt("today_points", perDay)
        val signedToday = d.optBoolean("signed_today", false)
        val streak = d.optInt("streak", 0)
        val total = d.optInt("total_points", 0)
        val monthLabel = d.optString("month", "")
        val daysInMonth = d.optInt("month_days", 30)
        val monthPts = d.optInt("month_points", 0)
        // An entry that is not an object, or that has no d, adds 0. That value matches no drawn
        // cell, because the grid starts at day 1.
        val signedSet = HashSet<Int>().apply {
            val arr = d.optJSONArray("month_signed")
            if (arr != null) for (i in 0 until arr.length()) add(arr.optJSONObject(i)?.optInt("d") ?: 0)
        }
        // today comes from the device clock, not the server, and only tints the matching cell.
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

        Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // 头部：总积分 + 连签 + 本月累计
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(PCARD).padding(vertical = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("我的积分", color = PSUB, fontSize = 13.sp)
                Spacer(Modifier.height(6.dp))
                Text("$total", color = Color(0xFFF0A020), fontSize = 34.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text("已连签 $streak 天 · 本月累计 $monthPts 分", color = PSUB, fontSize = 12.sp)
            }

            Spacer(Modifier.height(12.dp))
            // 月历（周日开头）
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(PCARD).padding(14.dp)) {
                // A label with one hyphen, like "Y-M", becomes "Y 年 M 月". An empty label shows
                // just " 月".
                Text(monthLabel.replace("-", " 年 ") + " 月", color = PTXT, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth()) {
                    listOf("日", "一", "二", "三", "四", "五", "六").forEach {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            Text(it, color = PSUB, fontSize = 12.sp)
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                // 这个月 1 号是星期几 → 前面补占位
                val cal = Calendar.getInstance()
                cal.set(Calendar.DAY_OF_MONTH, 1)
                // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. If the 1st is a Wednesday (4),
                // firstDow is 3, so three blank cells precede day 1 under the Sunday-first header.
                val firstDow = cal.get(Calendar.DAY_OF_WEEK) - 1   // 0=周日
                var day = 1
                var cell = 0
                // Each pass draws one week row. With firstDow 3 and 30 days, there are 33 filled
                // or leading cells, giving 5 rows; the last row holds days 29 and 30 plus 5
                // trailing blanks.
                while (day <= daysInMonth) {
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                        repeat(7) {
                            // cell counts every position drawn so far, so cell < firstDow pads
                            // only the first row. day > daysInMonth pads the tail of the final
                            // row.
                            if (cell < firstDow || day > daysInMonth) {
                                Box(Modifier.weight(1f).height(36.dp))
                            } else {
                                val isSigned = signedSet.contains(day)
                                val isToday = day == today
                                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                    Box(
                                        Modifier.size(32.dp).clip(CircleShape)
                                            .background(
                                                when {
                                                    // The signed state wins over today, so a signed
                                                    // today shows solid orange with white text.
                                                    isSigned -> Color(0xFFF0A020)
                                                    isToday -> Color(0x22F0A020)
                                                    else -> Color.Transparent
                                                }
                                            ),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            "$day",
                                            color = if (isSigned) Color.White else if (isToday) Color(0xFFF0A020) else PTXT,
                                            fontSize = 13.sp
                                        )
                                    }
                                }
                                // day advances only on filled cells, while cell advances on every
                                // cell, blanks included.
                                day++
                            }
                            cell++
                        }
                    }
                }
            }

            Spacer(Modifier.height(18.dp))
            Button(
                onClick = {
                    if (busy.value || signedToday) return@Button
                    busy.value = true
                    scope.launch {
                        val r = runCatching { Api.checkinDo() }.getOrNull()
                        // busy is cleared before the toast, whatever the outcome, so the button
                        // re-enables even on failure.
                        busy.value = false
                        // A blank or missing message falls back to the network-error text.
                        Toast.makeText(ctx, r?.optString("message")?.ifBlank { null } ?: "网络异常，请重试", Toast.LENGTH_SHORT).show()
                        // A reply flagged dup also triggers a reload, so a repeat check-in still
                        // syncs signed_today and the grid from the server.
                        if (r != null && (r.optInt("code") == 200 || r.optBoolean("dup"))) load()
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = !busy.value,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (signedToday) Color(0xFFBDBDBD) else Color(0xFFF0A020))
            ) {
                Text(
                    when {
                        // busy is checked first, so the in-progress text shows even if signedToday
                        // is true.
                        busy.value -> "签到中…"
                        signedToday -> "今天已签到"
                        else -> "立即签到  +$todayPts"
                    },
                    color = Color.White, fontSize = 16.sp
                )
            }

            Spacer(Modifier.height(8.dp))
            Text("每天签到固定 +$perDay 积分，积分可在「我的 - 积分明细」查看", color = PSUB, fontSize = 12.sp)
        }
    }
}
