/*
 * Runs the lottery page as one composable that owns all of its state. On first composition it
 * loads the balance, the spin cost, the prize names and the recent records from Api.lotteryInfo. A
 * spin calls Api.lotterySpin and gets back the winning sector of eight. It then turns the wheel
 * until that sector sits under the fixed pointer, shows the prize in a dialog and reloads the
 * info. The balance card, wheel, prize pool and record list all read the same state, so each
 * reload recomposes them together.
 */
package com.cyvolin.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.cos
import kotlin.math.sin

import kotlinx.coroutines.launch

import org.json.JSONObject

// 另一版本的配色：本页按固定颜色写成（白色卡片、浅色转盘），取 Theme.kt 浅色主题的值，深色主题下也不变
private val PrimaryText = Color(0xFF111318)
/**
 * Same value as PrimaryText, but used as the balance card's background under white text.
 */
private val DarkCard = Color(0xFF111318)
private val SecondaryText = Color(0xFF8A8F99)
/**
 * Same value as SecondaryText; used only for the disclaimer under the wheel.
 */
private val LightText = Color(0xFF8A8F99)
private val FrameLine = Color(0xFFEDEDF0)
private val AccentText = Color(0xFF3C7DF6)
private val DangerText = Color(0xFFE53935)
private val LotteryYellow = Color(0xFFF0A020)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LotteryScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Stays true until the first load finishes, whether it succeeds or not; while true the balance
    // shows "...".
    var loading by remember { mutableStateOf(true) }
    var balance by remember { mutableStateOf(0) }
    // Starts at 10, the same default load uses when the response has no cost.
    var cost by remember { mutableStateOf(10) }
    var prizes by remember { mutableStateOf<List<String>>(emptyList()) }
    var records by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Blocks a second spin while one is in flight and disables the spin button.
    var spinning by remember { mutableStateOf(false) }
    // A non-null value opens the result dialog, and setting it back to null closes it.
    var result by remember { mutableStateOf<String?>(null) }
    var tip by remember { mutableStateOf("") }
    // Holds the wheel angle in degrees and is never reset, so each spin starts from where the last
    // one stopped.
    val rot = remember { Animatable(0f) }

    // Any exception from Api.lotteryInfo becomes null, and then every earlier value is kept; only
    // loading changes.
    suspend fun load() {
        val data = runCatching { Api.lotteryInfo() }.getOrNull()
        if (data != null) {
            balance = data.optInt("balance")
            cost = data.optInt("cost", 10)
            val prizeArray = data.optJSONArray("prizes")
            prizes = runCatching {
                // optString turns each element into text, so a non-string prize entry still yields
                // a label.
                if (prizeArray == null) emptyList() else List(prizeArray.length()) { prizeArray.optString(it) }
            }.getOrDefault(emptyList())
            val recordArray = data.optJSONArray("records")
            records = runCatching {
                // getJSONObject throws on any element that is not an object, and runCatching then
                // empties the whole record list.
                if (recordArray == null) emptyList() else List(recordArray.length()) { recordArray.getJSONObject(it) }
            }.getOrDefault(emptyList())
        }
        // Cleared even when the request fails, so the "..." placeholder does not stay on screen.
        loading = false
    }

    fun spin() {
        // A tap during a running spin is ignored.
        if (spinning) return
        spinning = true
        tip = ""
        scope.launch {
            val payload = runCatching { Api.lotterySpin() }.getOrNull()
            // A spin counts only when the payload has code 200; otherwise the server message, or a
            // default text, goes into tip.
            if (payload == null || payload.optInt("code") != 200) {
                tip = payload?.optString("message").orEmpty().ifBlank { "抽奖失败，请稍后再试" }
                spinning = false
                return@launch
            }
            val data = payload.optJSONObject("data")
            // Falls back to sector 3 when data is missing or has no index.
            val index = data?.optInt("index", 3) ?: 3
            // The old balance is kept only when data is null; a data object without a balance key
            // gives 0 from optInt.
            balance = data?.optInt("balance") ?: balance
            val current = rot.value
            // Label i sits i*45° clockwise from the top, and rotationZ turns clockwise, so the
            // wheel must end at -i*45 mod 360. For example, from 0 with index 3: -135 % 360 =
            // -135, plus 360 gives 225, so the target is 2025, and 2025 mod 360 = 225 puts label 3
            // at the top.
            val sectorAngle = 45f
            // Five full turns, then stop with the won sector under the pointer.
            val target = current + 360f * 5 + ((-index * sectorAngle - current) % 360f + 360f) % 360f
            // Suspends until the animation ends, so the dialog and the reload come only after the
            // wheel stops. If the scope is cancelled, the lines after it do not run.
            rot.animateTo(target, tween(durationMillis = 3200, easing = FastOutSlowInEasing))
            // A blank prize becomes "谢谢参与", which the dialog treats as no win.
            result = data?.optString("prize").orEmpty().ifBlank { "谢谢参与" }
            spinning = false
            // Reloads so the balance and records reflect the spin just made.
            load()
        }
    }

    // The Unit key runs the first load once each time the screen enters composition.
    LaunchedEffect(Unit) { load() }

    Scaffold(
        topBar = {
            TopAppBar(
                colors = TopAppBarDefaults.topAppBarColors(containerColor = PBG),
                title = { Text("幸运抽奖", color = PTXT, fontSize = 22.sp, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Text("‹", color = PTXT, fontSize = 28.sp)
                    }
                }
            )
        },
        containerColor = PBG
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize()
        ) {
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = DarkCard),
                    shape = RoundedCornerShape(8.dp),
                    elevation = CardDefaults.cardElevation(0.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(20.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("我的积分", color = Color.White.copy(alpha = 0.62f), fontSize = 13.sp)
                            Text(
                                if (loading) "..." else "${balance} 分",
                                color = Color.White,
                                fontSize = 32.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Text("兑换券不会自动到账，需要在兑换商品里手动兑换。", color = Color.White.copy(alpha = 0.58f), fontSize = 12.sp)
                        }
                        // Enabled only when no spin is running and the balance covers the cost.
                        // While loading, the balance is still 0, so with the default cost of 10
                        // the button stays disabled.
                        AppButton(
                            label = if (spinning) "转动中..." else "消耗${cost}分抽奖",
                            enabled = !spinning && balance >= cost,
                            danger = true,
                            onClick = { spin() }
                        )
                    }
                }
            }
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, FrameLine),
                    elevation = CardDefaults.cardElevation(0.dp)
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // graphicsLayer rotates the disc, its labels and the center hub
                            // together. The pointer is drawn outside this box, so it stays fixed.
                            Box(
                                modifier = Modifier.size(260.dp).graphicsLayer { rotationZ = rot.value }
                            ) {
                                Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF8F9FB), CircleShape))
                                for (index in 0 until 8) {
                                    // Server labels are used only when there are exactly eight
                                    // prizes, one per 45° sector; otherwise the sector numbers are
                                    // shown.
                                    val label = if (prizes.size == 8) prizes[index] else index.toString()
                                    // Each label is offset 82dp from the center on a 130dp radius:
                                    // index 0 at the top, index 2 at the right, going clockwise.
                                    Text(
                                        label,
                                        color = if (index % 2 == 0) PrimaryText else LotteryYellow,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        maxLines = 1,
                                        modifier = Modifier
                                            .align(Alignment.Center)
                                            .offset(
                                                x = (sin(index * Math.PI / 4) * 82).dp,
                                                y = (-cos(index * Math.PI / 4) * 82).dp
                                            ),
                                        style = androidx.compose.ui.text.TextStyle.Default
                                    )
                                }
                                Box(
                                    modifier = Modifier.size(68.dp).align(Alignment.Center).background(LotteryYellow, CircleShape).border(1.dp, LotteryYellow, CircleShape),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text("抽奖", color = PrimaryText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                            // Placed at the top center of the outer, unrotated box, so it marks
                            // the sector that spin aimed at the top.
                            Text("▼", color = DangerText, fontSize = 24.sp, modifier = Modifier.align(Alignment.TopCenter).offset(y = (-8).dp))
                        }
                        // Shows only the message from a failed spin; each new spin clears it.
                        if (tip.isNotBlank()) {
                            Text(tip, color = PrimaryText, fontSize = 12.sp, lineHeight = 18.sp)
                        }
                        Text(
                            "结果仅供娱乐。抽中的优惠券需要在\"兑换商品\"里手动兑换到账户优惠券。",
                            color = LightText,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                            modifier = Modifier.padding(top = 10.dp)
                        )
                    }
                }
            }
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, FrameLine),
                    elevation = CardDefaults.cardElevation(0.dp)
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
                        Text("奖项池", color = PrimaryText, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 6.dp))
                        // Lists every loaded prize with its index, which matches the wheel sector
                        // and the index from the spin response. Names containing 1元, 2元 or 积分 get
                        // the accent color.
                        prizes.forEachIndexed { index, prize ->
                            Text(
                                "$index      $prize",
                                color = if (prize.contains("1元") || prize.contains("2元") || prize.contains("积分")) AccentText else PrimaryText,
                                fontSize = 13.sp,
                                lineHeight = 24.sp
                            )
                        }
                    }
                }
            }
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, FrameLine),
                    elevation = CardDefaults.cardElevation(0.dp)
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
                        Text("最近记录", color = PrimaryText, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 6.dp))
                        if (records.isEmpty()) {
                            Text("还没有抽奖记录", color = SecondaryText, fontSize = 13.sp, lineHeight = 24.sp)
                        } else {
                            // Shows at most the first ten records in the order the server sent
                            // them. A record's own time text is preferred, and only a blank one
                            // falls back to formatting ts.
                            records.take(10).forEach { record ->
                                Text(
                                    "${record.optString("time").ifBlank { fmtLotTime(record.optLong("ts")) }}  ${record.optString("prize")}",
                                    color = SecondaryText,
                                    fontSize = 13.sp,
                                    lineHeight = 24.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // Shown whenever result is set. Dismissing it or tapping the button clears result; it does not
    // reload anything.
    result?.let { prize ->
        AlertDialog(
            onDismissRequest = { result = null },
            confirmButton = {
                TextButton(
                    onClick = { result = null }
                ) { Text("我知道了") }
            },
            title = { Text(if (prize == "谢谢参与") "谢谢参与" else "恭喜中奖") },
            text = { Text(if (prize == "谢谢参与") "下次一定中，积分可以在签到里继续攒。" else "你抽中了：$prize") }
        )
    }
}

/**
 * Formats epoch milliseconds as month-day hour:minute in the default locale and time zone, with a
 * new formatter on each call. A record without ts passes 0, which shows the epoch start in local
 * time.
 */
private fun fmtLotTime(ms: Long): String =
    SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(ms))
