/*
 * Gathers the conversation list screen's composable lambdas as properties of one object. Each
 * property points at an existing lambda value, so callers get the same instance on every
 * recomposition. The receivers differ: some take no receiver, some are row content, and some are
 * lazy-list items.
 */
package com.cyvolin.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Shared composable lambda instances used by the conversation list screen.
 */
object ComposableSingletonsConvListScreenKt {
    internal val lambda_1: @Composable () -> Unit = ComposableSingletonsConvListScreenKt1

    internal val lambda_2: @Composable () -> Unit = ComposableSingletonsConvListScreenKt2

    internal val lambda_3: @Composable RowScope.() -> Unit = ComposableSingletonsConvListScreenKt3

    /**
     * lambda_4 and lambda_5 have LazyItemScope receivers, so they can only be used as lazy-list
     * item content.
     */
    internal val lambda_4: @Composable LazyItemScope.() -> Unit = ComposableSingletonsConvListScreenKt4

    internal val lambda_5: @Composable LazyItemScope.() -> Unit = ComposableSingletonsConvListScreenKt5

    internal val lambda_6: @Composable RowScope.() -> Unit = ComposableSingletonsConvListScreenKt6

    internal val lambda_7: @Composable RowScope.() -> Unit = ComposableSingletonsConvListScreenKt7

    internal val lambda_8: @Composable () -> Unit = ComposableSingletonsConvListScreenKt8

    /**
     * Aliases deleteConvHint, so the deletion hint here is the same instance as that shared value.
     */
    internal val lambda_9: @Composable () -> Unit = deleteConvHint
}
