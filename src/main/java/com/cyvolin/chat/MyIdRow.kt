/*
 * Composes a full-width, card-coloured row that shows the user's own ID and two tappable links.
 * One link copies the ID through CopyIdAction. The other opens the QR view by setting qrOpen to
 * true through OpenQrAction. The caller owns qrOpen and decides what its true value shows.
 */
package com.cyvolin.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// “我的 ID” 行：显示自己的 ID、一键复制；以及“我的二维码”入口
@Composable
internal fun MyIdRow(ctx: Context, qrOpen: MutableState<Boolean>) {
    Row(
        Modifier.fillMaxWidth().background(PCARD)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the ID text all the width left over after the two links, which pushes
        // the links to the row's right end.
        Text("我的 ID：${Api.myId}", color = PTXT, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // CopyIdAction copies the ID; clickable comes before padding, so the padding enlarges the
        // tap area.
        Text("复制", color = Color(0xFF3C7DF6), fontSize = 13.sp,
            modifier = Modifier.clickable(onClick = CopyIdAction(ctx)).padding(horizontal = 6.dp))
        // The fixed gap keeps the two links' tap areas apart.
        Spacer(Modifier.width(8.dp))
        // Uses the same clickable-then-padding order as the copy link.
        Text("我的二维码", color = Color(0xFF3C7DF6), fontSize = 13.sp,
            modifier = Modifier.clickable(onClick = OpenQrAction(qrOpen)).padding(horizontal = 6.dp))
    }
}
