/*
 * Shows a login form that can switch to a registration form, checks that account and password are
 * filled in, then calls either Api.register or login in a coroutine. A response counts as success
 * only when its code is 200 and it carries a data object. A non-blank token is then stored through
 * Api.save and onDone is called. If registration succeeds without a token, it logs in again with
 * the same credentials before finishing. Server messages and errors go into msg, which is shown in
 * the error colour under the form.
 */
package com.cyvolin.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onDone: () -> Unit) {
    // isReg picks the mode: which fields show, which call is made, and which labels and fallback
    // messages are used.
    var isReg by remember { mutableStateOf(false) }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    // busy disables the button while a request runs, so repeated taps cannot start overlapping
    // requests.
    var busy by remember { mutableStateOf(false) }
    // This scope is tied to the composable, so a running request is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("密聊", style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(6.dp))
        Text(if (isReg) "注册新账号" else "登录已有账号", color = MaterialTheme.colorScheme.outline, fontSize = 13.sp)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(user, { user = it }, label = { Text("账号") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(pass, { pass = it }, label = { Text("密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
        // The invite code field shows only in registration mode. Its text is kept when toggling
        // modes, but it is sent only when isReg is true.
        if (isReg) {
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(invite, { invite = it }, label = { Text("邀请码") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(18.dp))
        Button(
            onClick = {
                if (user.isBlank() || pass.isBlank()) { msg = "请输入账号和密码"; return@Button }
                busy = true; msg = ""
                scope.launch {
                    // Exceptions from the first call land in onFailure and show the network prefix
                    // plus the exception message, or nothing after the prefix when the message is
                    // null.
                    runCatching {
                        // Account and invite code are trimmed but the password is passed as typed,
                        // so spaces at its ends count.
                        if (isReg) Api.register(user.trim(), pass, invite.trim()) else login(user.trim(), pass)
                    }.onSuccess { r ->
                        val d = r.optJSONObject("data")
                        // Both conditions are needed: for example, code 200 with no data object
                        // falls through to the failure message.
                        if (r.optInt("code") == 200 && d != null) {
                            val token = d.optString("token")
                            val uid = d.optLong("id")
                            // A blank token means registration succeeded without logging in, so a
                            // second login call follows.
                            if (token.isNotBlank()) {
                                Api.save(AppCtx.ctx, token, uid)
                                onDone()
                            } else {
                                // 注册成功但没返回 token，自动再登一次
                                runCatching {
                                    login(user.trim(), pass)
                                }.onSuccess { lr ->
                                    val ld = lr.optJSONObject("data")
                                    // The second response is accepted on code 200 plus a data
                                    // object, and its token and id are saved as returned.
                                    if (lr.optInt("code") == 200 && ld != null) {
                                        Api.save(AppCtx.ctx, ld.optString("token"), ld.optLong("id"))
                                        onDone()
                                    } else {
                                        msg = lr.optString("message", "登录失败")
                                    }
                                }.onFailure {
                                    // Any exception from the second login is reported as a
                                    // successful registration with a prompt to log in by hand,
                                    // since the account already exists by now.
                                    msg = "注册成功，请手动登录"
                                }
                            }
                        } else {
                            // The server message is shown when present; otherwise the fallback
                            // follows the current mode.
                            msg = r.optString("message", if (isReg) "注册失败" else "登录失败")
                        }
                    }.onFailure { t -> msg = "网络错误：" + (t.message ?: "") }
                    // This runs after every branch, including the nested login, because that call
                    // runs inside the same coroutine.
                    busy = false
                }
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = !busy
        ) { Text(if (busy) { if (isReg) "注册中…" else "登录中…" } else { if (isReg) "注册并登录" else "登录" }) }
        Spacer(Modifier.height(14.dp))
        Text(
            if (isReg) "已有账号？去登录" else "还没有账号？立即注册",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 13.sp,
            modifier = Modifier.clickable { isReg = !isReg; msg = "" }.padding(8.dp)
        )
        // A blank msg shows nothing, so clearing msg hides both the spacer and the text.
        if (msg.isNotBlank()) { Spacer(Modifier.height(10.dp)); Text(msg, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
    }
}
