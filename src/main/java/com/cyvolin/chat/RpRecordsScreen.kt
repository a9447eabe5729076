/*
 * Shows the packet records the user sent or received, switched by two equal-width tabs. The
 * selected tab key ("sent" or "got") lives in Compose state. A LaunchedEffect keyed on that key
 * calls load, which fetches through Api.rpMine on a coroutine and fills the list, total and sum
 * state, or shows a Toast on failure. The body then draws a spinner while loading, an empty-state
 * message, or a LazyColumn whose right-hand text depends on the tab.
 */
package com.cyvolin.chat

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Treats sec as Unix seconds and multiplies by 1000 for Date's milliseconds; the output uses the
 * device's default time zone.
 */
private fun rpTime(sec: Long): String {
    // Zero or negative input gives an empty string, so a row whose time field is missing (optLong
    // yields 0) shows no timestamp.
    if (sec <= 0) return ""
    return SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(sec * 1000))
}

/** 我发出的 / 我收到的 红包记录。 */
@Composable
fun RpRecordsScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Holds "sent" or "got"; writing it restarts the LaunchedEffect below, which reloads that tab.
    val type = remember { mutableStateOf("sent") }
    val list = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val total = remember { mutableStateOf(0) }
    val sum = remember { mutableStateOf("0.00") }
    // Starts true so the first frame shows the spinner rather than the empty-state text before any
    // reply arrives.
    val loading = remember { mutableStateOf(true) }

    // The coroutine runs in the screen's remembered scope and is not cancelled on a tab switch,
    // which is why the reply is checked against the current tab before use.
    fun load(t: String) {
        loading.value = true
        scope.launch {
            // A late reply for a tab that is no longer selected must not replace that tab's list.
            runCatching { Api.rpMine(t) }.also { if (t != type.value) return@launch }.onSuccess { r ->
                val data = r?.optJSONObject("data")
                // A reply counts as success only when it is non-null, its code is 200 and it
                // carries a data object; anything else takes the Toast branch.
                if (r != null && r.optInt("code") == 200 && data != null) {
                    total.value = data.optInt("total")
                    // The sum is kept as the server's string, defaulting to "0.00", and is shown
                    // unparsed.
                    sum.value = data.optString("sum", "0.00")
                    val arr = data.optJSONArray("list")
                    val out = mutableListOf<JSONObject>()
                    // Entries that are not JSON objects are skipped, so the list may be shorter
                    // than the array, while total still comes from the server.
                    if (arr != null) for (i in 0 until arr.length()) out.add(arr.optJSONObject(i) ?: continue)
                    list.value = out
                    loading.value = false
                } else {
                    loading.value = false
                    // A null reply shows the fixed fallback text.
                    Toast.makeText(context, r?.optString("message") ?: "读取失败", Toast.LENGTH_SHORT).show()
                }
            }.onFailure {
                // Exceptions thrown by Api.rpMine end up here through runCatching, with a fixed
                // message.
                loading.value = false
                Toast.makeText(context, "读取失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Also fires on first composition, so "sent" loads when the screen opens.
    LaunchedEffect(type.value) { load(type.value) }

    Column(Modifier.fillMaxSize().background(PBG)) {
        // 顶栏：返回、标题、数量与金额汇总
        Row(
            Modifier
                .fillMaxWidth()
                .background(PCARD)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "‹",
                color = PTXT,
                fontSize = 26.sp,
                modifier = Modifier.clickable(onClick = onBack).padding(horizontal = 6.dp)
            )
            Text("红包记录", color = PTXT, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            // Count and amount come from the server's totals, not from the size of the loaded
            // list.
            Text("${total.value} 个 · 共 ${sum.value} 金币", color = PSUB, fontSize = 11.sp)
        }

        // 切换：我发出的 / 我收到的（铺满屏宽、均分，weight(1f)）
        Row(
            Modifier
                .fillMaxWidth()
                .background(PCARD)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.Top
        ) {
            listOf("sent" to "我发出的", "got" to "我收到的").forEach { (key, label) ->
                val sel = type.value == key
                // Clicking the already selected tab does nothing, so it never triggers a redundant
                // reload.
                Box(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 4.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (sel) Color(0xFF3C7DF6) else PLINE)
                        .clickable { if (!sel) type.value = key }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) { Text(label, color = if (sel) Color.White else PTXT, fontSize = 13.sp) }
            }
        }

        // Loading is checked first, so during a tab switch the previous tab's rows are hidden
        // behind the spinner.
        if (loading.value) {
            Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            }
        } else if (list.value.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                Text(if (type.value == "sent") "还没有发过红包" else "还没有抢到过红包",
                    color = PSUB, fontSize = 13.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                items(list.value) { o ->
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            // An empty text falls back to the default greeting.
                            Text(if (o.optString("text").isEmpty()) "恭喜发财" else o.optString("text"),
                                color = PTXT, fontSize = 15.sp)
                            Text(rpTime(o.optLong("time")), color = PSUB, fontSize = 11.sp,
                                modifier = Modifier.padding(top = 4.dp))
                        }
                        if (type.value == "sent") {
                            // For example, amount 10, got 3 and count 5 render as "10金币 · 领3/5".
                            Text("${o.optString("amount")}金币 · 领${o.optString("got")}/${o.optString("count")}",
                                color = PSUB, fontSize = 12.sp)
                        } else {
                            val avg = o.optString("avg")
                            // A first value of 1 marks the best-luck record, which gets the label
                            // and red text; any other value shows just the amount.
                            Text(if (o.optInt("first") == 1) "手气最佳 · ${avg}金币" else "${avg}金币",
                                color = if (o.optInt("first") == 1) Color(0xFFE53935) else PSUB,
                                fontSize = 13.sp)
                        }
                    }
                    HorizontalDivider(color = PLINE)
                }
            }
        }
    }
}
