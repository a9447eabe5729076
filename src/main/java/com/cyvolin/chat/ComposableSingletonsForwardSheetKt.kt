package com.cyvolin.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Shared composable lambda instances used by the forward sheet.
 */
object ComposableSingletonsForwardSheetKt {
    /**
     * The receivers differ: lambda_1 fills row content, while lambda_2 and lambda_3 are lazy-list
     * items.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = ComposableSingletonsForwardSheetKt1

    internal val lambda_2: @Composable LazyItemScope.() -> Unit = ComposableSingletonsForwardSheetKt2

    internal val lambda_3: @Composable LazyItemScope.() -> Unit = ComposableSingletonsForwardSheetKt3
}
