/*
 * Renders the search card for a lazy-list item: a label, a row with a numeric keyword field and a
 * search button, and an optional red tip line. Every piece of state comes from the caller. The
 * field writes the keyword through DigitsOnlyFilter. The button passes all six states and the
 * coroutine scope to SearchAction, which is rebuilt on each recomposition. Because the card reads
 * kw, busy and tip, it recomposes whenever any of them changes.
 */
package com.cyvolin.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

// Card with the phone / ID field, the search button and the tip line below them.
internal class AddFriendSearchItem(private val kwState: MutableState<String>, private val scope: CoroutineScope,
                                   private val tipState: MutableState<String>, private val busyState: MutableState<Boolean>,
                                   private val searchedState: MutableState<Boolean>, private val hitState: MutableState<UserHit?>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // These are local copies of the fields; searched and hit are never read in this card and
        // are only passed on to SearchAction.
        val kw = this.kwState
        val coroutineScope = this.scope
        val tip = this.tipState
        val busy = this.busyState
        val searched = this.searchedState
        val hit = this.hitState
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(PCARD)
                .padding(16.dp)
        ) {
            Text("手机号 / ID 添加", color = PSUB, fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The change handler is created once and kept across recompositions
                val onKeywordChange = remember { DigitsOnlyFilter(kw) }
                // The field takes all width left beside the button. DigitsOnlyFilter keeps the
                // keyword to digits, at most 12.
                OutlinedTextField(
                    value = kw.value,
                    onValueChange = onKeywordChange,
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("输入手机号或 ID") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp)
                )
                Spacer(Modifier.width(10.dp))
                // The button is enabled only when the keyword has a non-whitespace character and
                // busy is false, so an empty keyword or busy = true greys it out.
                Button(
                    onClick = SearchAction(kw, coroutineScope, tip, busy, searched, hit),
                    enabled = !kw.value.isBlank() && !busy.value,
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text("搜索")
                }
            }
            // An empty or all-blank tip adds neither the spacer nor the text, so the card keeps
            // its height.
            if (!tip.value.isBlank()) {
                Spacer(Modifier.height(8.dp))
                // The tip uses a fixed red rather than a theme color, at the same 13 sp as the
                // label above.
                Text(tip.value, color = Color(0xFFE05B4B), fontSize = 13.sp)
            }
        }
    }
}
