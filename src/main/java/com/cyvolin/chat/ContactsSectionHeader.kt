/*
 * Draws one full-width letter header row inside a lazy list section, painted with the CBG
 * background and the muted CSUB text color.
 */
package com.cyvolin.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.sectionHeader(letter: String) {
    // Padding is set only at the start, top and bottom, so the letter sits 16 dp in from the
    // leading edge with no end inset.
    Text(letter, modifier = Modifier.fillMaxWidth().background(CBG).padding(start = 16.dp, top = 6.dp, bottom = 6.dp), color = CSUB, fontSize = 12.sp, fontWeight = FontWeight.Medium)
}
