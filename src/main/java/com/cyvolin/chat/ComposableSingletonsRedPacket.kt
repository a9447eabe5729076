/*
 * Keeps fixed composable lambdas for red packet UI as object fields, so each one is built once and
 * every read returns that same instance.
 */
package com.cyvolin.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsRedPacket {
    internal val lambda_1: @Composable () -> Unit = { Text("旧版红包历史 · 查看", color = GOLD, fontSize = 13.sp) }

    internal val lambda_2: @Composable () -> Unit = { Spacer(Modifier.height(6.dp)) }

    /**
     * fillMaxSize lets the spinner fill whatever bounds its caller gives it.
     */
    internal val lambda_3: @Composable () -> Unit = { CircularProgressIndicator(color = GOLD, modifier = Modifier.fillMaxSize()) }

    internal val lambda_4: @Composable () -> Unit = { Spacer(Modifier.height(6.dp)) }

    /**
     * The RowScope receiver lets this fit slots typed as row content.
     */
    internal val lambda_5: @Composable RowScope.() -> Unit = { Text("返回") }
}
