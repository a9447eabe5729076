package com.cyvolin.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

@Composable
private fun MainContent(
    pad: PaddingValues,
    tab: MutableState<Int>,
    chat: MutableState<Conv?>,
    scope: CoroutineScope,
    activity: MainActivity,
    logged: MutableState<Boolean>,
) {
    Box(modifier = Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Tab 0 shows conversations, 1 contacts; any other value, including negatives, shows
        // MineScreen.
        when (tab.value) {
            0 -> {
                // remember keeps one select callback across recompositions of this branch; it is
                // rebuilt when the tab changes back.
                val onSelect = remember { selectConvLambda(chat) }
                ConvListScreen(onSelect, openContactsLambda(scope, activity, logged))
            }
            1 -> {
                val onSelect = remember { contactSelectLambda(chat) }
                ContactsScreen(onSelect)
            }
            else -> {
                MineScreen(mineLogoutLambda(scope, activity, logged))
            }
        }
    }
}
