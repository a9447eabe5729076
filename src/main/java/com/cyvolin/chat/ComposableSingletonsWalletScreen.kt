/*
 * Keeps wallet screen composable lambdas as object fields, so each one is built once and reused on
 * every read.
 */
package com.cyvolin.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsWalletScreen {
    internal val walletTitle: @Composable () -> Unit = { Text("我的金币", color = WTXT, fontSize = 17.sp) }

    /**
     * Renders nothing, for a slot that needs a composable but no content.
     */
    internal val emptyContent: @Composable () -> Unit = { }

    internal val backLabel: @Composable RowScope.() -> Unit = { Text("返回") }
}
