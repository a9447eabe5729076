/*
 * Parses red-packet chat message JSON and draws the red-packet UI: a tappable bubble for the
 * message, a dialog that claims a packet, and a dialog that sends one. The bubble and the claim
 * dialog both use parseRp and fmtMoney for display. The claim dialog calls Api.redGrab once per
 * pid and switches between spinner, amount and message states. The send dialog holds each input as
 * a MutableState object so that its field handlers and the submit path read and write the same
 * values, and submitRedPacket validates them, raises the sending flag and calls Api.redSend in the
 * dialog's coroutine scope.
 */
package com.cyvolin.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * RP_RED fills the claim dialog and the send button, and RP_SUB colors the note under a claimed
 * amount. GOLD is internal rather than private, so other files in the module can use it; here it
 * colors the claimed amount.
 */
private val RP_RED = Color(0xFFE9503E)
private val RP_SUB = Color(0xFFFFE0DB)
internal val GOLD = Color(0xFFFFE9B8)

/**
 * Returns null instead of throwing when content is not a JSON object, so callers can skip bad
 * messages. Missing keys fall back to pid 0, count 1, amount 0.0, the default blessing and ct 1;
 * only a ct of 2 marks a group packet.
 */
fun parseRp(content: String): RpInfo? = runCatching {
    val o = JSONObject(content)
    RpInfo(
        pid = o.optLong("pid"),
        blessing = o.optString("blessing", "恭喜发财，大吉大利"),
        count = o.optInt("count", 1),
        amt = o.optDouble("amt", 0.0),
        group = o.optInt("ct", 1) == 2,
    )
}.getOrNull()

@Composable
fun RedPacketBubble(content: String, mine: Boolean, onClick: () -> Unit) {
    // A message that fails to parse renders nothing at all, not an error bubble.
    val rp = parseRp(content) ?: return
    Row(
        Modifier
            .widthIn(min = 170.dp, max = 230.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFF5A623))
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("🧧", fontSize = 26.sp)
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text column the space left after the emoji and spacer, so a long
        // blessing is cut with an ellipsis inside the 230 dp maximum width.
        Column(Modifier.weight(1f)) {
            Text(
                rp.blessing, color = Color.White, fontSize = 14.sp,
                fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            // Group packets show the packet count and no amount, while a single packet shows its
            // amount; for example, amt 88.0 gives ¥88.
            val sub = if (rp.group) "群红包 · 共${rp.count}个" else "¥${fmtMoney(rp.amt)}"
            Text(sub, color = Color(0xFFFFF1D6), fontSize = 11.sp)
        }
    }
}

/**
 * The check compares v with its truncated Long value, so whole values drop the decimals and any
 * fractional part rounds to two places. For example, 5.0 gives "5", 5.5 gives "5.50" and 3.456
 * gives "3.46".
 */
fun fmtMoney(v: Double): String =
    if (v == v.toLong().toDouble()) v.toLong().toString() else "%.2f".format(v)

/** 领取结果：自动调用 grab，弹层展示结果 */
@Composable
fun RedPacketOpenDialog(pid: Long, onClose: () -> Unit) {
    // loading shows the spinner, received chooses the amount view over the plain message view, and
    // msg holds either the success note or the error text.
    var loading by remember { mutableStateOf(true) }
    var result by remember { mutableStateOf(0.0) }
    var msg by remember { mutableStateOf("") }
    var received by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on pid, so the grab request runs when the dialog enters composition and again only if
    // pid changes, not on recomposition. Leaving composition cancels a pending request.
    LaunchedEffect(pid) {
        // Any exception from the request becomes null here and is reported as a network error
        // instead of crashing the dialog.
        val o = runCatching { Api.redGrab(pid) }.getOrNull()
        // loading is cleared before the reply is checked, so every outcome, including failure,
        // replaces the spinner.
        loading = false
        if (o == null) { msg = "网络错误，请稍后再试"; return@LaunchedEffect }
        if (o.optInt("code") == 200) {
            val data = o.optJSONObject("data")
            // A 200 reply with no data object or no amount still counts as received and shows ¥0.
            result = data?.optDouble("amount", 0.0) ?: 0.0
            received = true
            msg = "已存入金币余额"
        } else {
            // Any other code shows the server message, or the default failure text if the reply
            // has none.
            msg = o.optString("message", "领取失败")
        }
    }

    // Back or an outside tap closes through onClose at any time, even while the request is still
    // loading.
    Dialog(onDismissRequest = onClose) {
        Column(
            Modifier
                .width(300.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(RP_RED)
                .padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("🧧", fontSize = 42.sp)
            Spacer(Modifier.height(10.dp))
            if (loading) {
                CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
            } else if (received) {
                Text("¥${fmtMoney(result)}", color = GOLD, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(msg, color = RP_SUB, fontSize = 12.sp)
            } else {
                Text(msg, color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(20.dp))
            Text(
                "关闭", color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().clickable(onClick = onClose),
            )
        }
    }
}

/** 发红包提交：RedPacketSendDialog 的按钮经 SubmitClickHandler 调用，读各输入框当前值 */
fun submitRedPacket(
    scope: CoroutineScope, amountState: MutableState<String>, errState: MutableState<String>,
    paypwdState: MutableState<String>, sendingState: MutableState<Boolean>, onSent: () -> Unit, onClose: () -> Unit,
    chatType: Int, toId: Long, isGroup: Boolean, countState: MutableState<String>, blessingState: MutableState<String>,
) {
    // Delegated reads take each state's value at the moment of the click, so the request sends
    // whatever the fields hold then.
    val amount by amountState
    val count by countState
    val blessing by blessingState
    val paypwd by paypwdState
    var sending by sendingState
    var err by errState
    val amt = amount.toDoubleOrNull()
    // Checks run in order and stop at the first failure without touching sending. Both "abc" and
    // "0" give the amount error, and only a positive amount reaches the password check.
    if (amt == null || amt <= 0) { err = "请输入红包金额"; return }
    if (paypwd.isBlank()) { err = "请输入支付密码"; return }
    // sending is raised before launching, so the dialog disables its buttons and ignores dismissal
    // until the reply arrives. Any earlier error is cleared at the same time.
    sending = true; err = ""
    scope.launch {
        val o = runCatching {
            Api.redSend(
                chatType, toId, amt,
                if (isGroup) (count.toIntOrNull() ?: 1) else 1,
                1, blessing.trim().ifBlank { "恭喜发财，大吉大利" }, paypwd,
            )
        }.getOrNull()
        // sending is reset before the reply is examined, so the buttons re-enable on every
        // outcome, including a failed request.
        sending = false
        if (o == null) { err = "网络错误"; return@launch }
        // On success onSent runs before onClose.
        if (o.optInt("code") == 200) { onSent(); onClose() }
        else {
            err = o.optString("message", "发送失败")
            // When the server flags need_paypwd as 1, the fallback text becomes the
            // payment-password message. If the reply carries a message, both lines set the same
            // text.
            if (o.optInt("need_paypwd", 0) == 1) err = o.optString("message", "支付密码不正确")
        }
    }
}

/** 发红包弹窗 */
@Composable
fun RedPacketSendDialog(
    chatType: Int, toId: Long, onClose: () -> Unit, onSent: () -> Unit,
) {
    // chatType 2 marks a group chat, matching the ct value that parseRp treats as a group packet.
    val isGroup = chatType == 2
    // The states are kept as MutableState objects, not only delegated vars, because the input
    // handlers and submitRedPacket write to the same holders this composable reads.
    val amountState = remember { mutableStateOf("") }
    val countState = remember { mutableStateOf("1") }
    val blessingState = remember { mutableStateOf("恭喜发财，大吉大利") }
    val paypwdState = remember { mutableStateOf("") }
    val sendingState = remember { mutableStateOf(false) }
    val errState = remember { mutableStateOf("") }
    val amount by amountState
    val count by countState
    val blessing by blessingState
    val paypwd by paypwdState
    val sending by sendingState
    val err by errState
    val scope = rememberCoroutineScope()

    // While a send is in flight, dismiss requests are ignored and Cancel is disabled, so the
    // dialog cannot close under a pending request.
    Dialog(onDismissRequest = { if (!sending) onClose() }) {
        Column(
            Modifier
                .width(310.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .padding(18.dp),
        ) {
            Text(if (isGroup) "发群红包" else "发红包", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                amount, AmountInputHandler(amountState),
                Modifier.fillMaxWidth(), label = { Text("红包金额（金币）") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Next),
            )
            // The count field appears only for group chats; in a one-to-one chat countState keeps
            // "1" and is ignored on submit.
            if (isGroup) {
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    count, CountInputHandler(countState),
                    Modifier.fillMaxWidth(), label = { Text("红包个数") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                blessing, BlessingInputHandler(blessingState),
                Modifier.fillMaxWidth(), label = { Text("祝福语") }, singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                paypwd, PayPwdInputHandler(paypwdState),
                Modifier.fillMaxWidth(), label = { Text("支付密码") },
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
            // The error line shows only when err has text, so the clear at submit removes it.
            if (err.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(err, fontSize = 12.sp, color = Color(0xFFE53935))
            }
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                TextButton(onClick = onClose, enabled = !sending, modifier = Modifier.weight(1f)) { Text("取消") }
                Button(
                    onClick = SubmitClickHandler(
                        scope, amountState, errState, paypwdState, sendingState, onSent, onClose,
                        chatType, toId, isGroup, countState, blessingState,
                    ),
                    enabled = !sending,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = RP_RED),
                ) {
                    // The button shows a spinner in place of its label while sending, and enabled
                    // = !sending blocks a second submit.
                    if (sending) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    else Text("塞钱进红包")
                }
            }
        }
    }
}
