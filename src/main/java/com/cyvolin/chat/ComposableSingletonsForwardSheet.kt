package com.cyvolin.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Shared composable lambda instances used by the forward sheet.
 */
object ComposableSingletonsForwardSheet {
    /**
     * The receivers differ: cancelLabel fills row content, while groupsTitle and endSpacer are
     * lazy-list items.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = forwardCancelLabel

    internal val groupsTitle: @Composable LazyItemScope.() -> Unit = forwardGroupsTitle

    internal val endSpacer: @Composable LazyItemScope.() -> Unit = forwardEndSpacer
}
