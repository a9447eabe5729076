/*
 * Shows the wallet balance and transaction history, loaded once when the screen opens. A single
 * effect calls Api.wallet and then Api.walletLogs one after the other, copies the JSON fields into
 * remembered state and clears the loading flag. Changes to that state recompose the body. It draws
 * a balance card, then a spinner, an empty or error message, or a lazy list of WLog rows whose
 * timestamps go through fmtDate.
 */
package com.cyvolin.chat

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

private val WBG @Composable get() = PBG
private val WCARD @Composable get() = PCARD
internal val WTXT @Composable get() = PTXT
private val WSUB @Composable get() = PSUB
/**
 * Fixed colours used only for the sign of a transaction delta.
 */
private val PGreen = Color(0xFF07C160)
private val PRed = Color(0xFFE53935)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WalletScreen(onBack: () -> Unit) {
    var balance by remember { mutableStateOf(0.0) }
    var totalIn by remember { mutableStateOf(0.0) }
    var totalOut by remember { mutableStateOf(0.0) }
    var logs by remember { mutableStateOf(listOf<WLog>()) }
    // Holds the summary error message; it is rendered only in the empty-list branch.
    var tip by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }

    // With a Unit key the effect runs once when the screen enters composition and is not restarted
    // by recomposition.
    LaunchedEffect(Unit) {
        // runCatching turns any thrown exception into null, so a network failure goes to the else
        // branch and tip gets the fallback text.
        val res = runCatching { Api.wallet() }.getOrNull()
        val data = res?.optJSONObject("data")
        // Totals are applied only for code 200 with a data object; otherwise they stay 0.0. If a
        // response has no message, org.json's optString gives "", so the default empty-list text
        // shows instead.
        if (res?.optInt("code") == 200 && data != null) {
            balance = data.optDouble("balance", 0.0)
            totalIn = data.optDouble("total_in", 0.0)
            totalOut = data.optDouble("total_out", 0.0)
        } else tip = res?.optString("message") ?: "加载失败"
        // The log request runs even when the summary failed, with arguments 1 and 40.
        val log = runCatching { Api.walletLogs(1, 40) }.getOrNull()
        val arr = log?.optJSONObject("data")?.optJSONArray("list")
        // A missing list leaves logs empty, which shows the empty-state branch.
        if (arr != null) {
            val out = ArrayList<WLog>()
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped rather than aborting the loop.
                val o = arr.optJSONObject(i) ?: continue
                // created_at is multiplied by 1000 to get milliseconds, e.g. 1700000000 becomes
                // 1700000000000. A missing value gives 0, which fmtDate renders as blank.
                out.add(
                    WLog(
                        o.optDouble("delta", 0.0), o.optDouble("balance_after", 0.0),
                        o.optString("type"), o.optString("remark"),
                        o.optLong("created_at") * 1000
                    )
                )
            }
            // The list is built off-state and assigned once, so the UI recomposes a single time.
            logs = out
        }
        // Cleared only after both requests finish, so the spinner covers the whole load.
        loading = false
    }

    Column(Modifier.fillMaxSize().background(WBG)) {
        TopAppBar(
            title = { Text("余额", fontWeight = FontWeight.SemiBold) },
            navigationIcon = {},
            actions = {
                TextButton(onClick = onBack) { Text("返回") }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = WCARD)
        )
        Spacer(Modifier.height(10.dp))
        // 余额卡
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp)
                .clip(RoundedCornerShape(12.dp)).background(WCARD).padding(18.dp)
        ) {
            Text("当前余额", color = WSUB, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(fmtMoney(balance), color = WTXT, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                Text("  金币", color = WSUB, fontSize = 12.sp, modifier = Modifier.padding(bottom = 5.dp))
            }
            Spacer(Modifier.height(10.dp))
            Text("累计收入 ${fmtMoney(totalIn)} · 累计支出 ${fmtMoney(totalOut)}", color = WSUB, fontSize = 12.sp)
            Spacer(Modifier.height(4.dp))
            Text("金币仅限站内使用，不支持充值、提现或转出", color = Color(0xFFB0B5BC), fontSize = 11.sp)
        }
        Spacer(Modifier.height(14.dp))
        Text("明细", color = WSUB, fontSize = 13.sp,
            modifier = Modifier.padding(start = 22.dp, bottom = 6.dp))
        // Loading is checked first so the empty message is not shown before the data arrives.
        when {
            loading -> Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            }
            logs.isEmpty() -> Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                Text(if (tip.isBlank()) "暂无明细" else tip, color = WSUB, fontSize = 13.sp)
            }
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(logs) { l ->
                    Row(
                        Modifier.fillMaxWidth().background(WCARD)
                            .padding(horizontal = 14.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            // A blank remark falls back to typeLabel.
                            Text(l.remark.ifBlank { l.typeLabel }, color = WTXT, fontSize = 13.sp)
                            Spacer(Modifier.height(3.dp))
                            Text("${l.typeLabel} · ${fmtDate(l.ts)}", color = WSUB, fontSize = 11.sp)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Zero counts as income: it gets "+" and the green colour.
                            Text("${if (l.delta >= 0) "+" else ""}${fmtMoney(l.delta)}",
                                modifier = Modifier.widthIn(min = 70.dp),
                                color = if (l.delta >= 0) PGreen else PRed,
                                fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            Spacer(Modifier.width(8.dp))
                            // The minimum widths of 70 and 80 dp keep the delta and balance
                            // columns aligned across rows.
                            Text(fmtMoney(l.balanceAfter),
                                modifier = Modifier.widthIn(min = 80.dp).clip(RoundedCornerShape(6.dp))
                                    .background(PINPUT).padding(horizontal = 7.dp, vertical = 3.dp),
                                color = WTXT, fontSize = 11.sp, textAlign = TextAlign.Center, maxLines = 1)
                        }
                    }
                    // A 1 dp divider drawn after every row, including the last.
                    Box(Modifier.fillMaxWidth().height(1.dp).background(PLINE))
                }
            }
        }
    }
}

/**
 * Non-positive timestamps yield an empty string. A new formatter is created per call and uses the
 * device's default time zone.
 */
private fun fmtDate(ms: Long): String {
    if (ms <= 0) return ""
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(ms))
}
