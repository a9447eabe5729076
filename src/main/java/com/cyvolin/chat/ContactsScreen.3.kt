package com.cyvolin.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Thin separator line drawn under each friend row
@Composable
fun Divider() {
    Box(
        Modifier
            .fillMaxWidth()
            .height(0.6.dp)
            .background(PLINE)
            .padding(start = 68.dp)
    )
}

// One entry of the friend list: avatar, display name and account, followed by a divider
@Composable
fun FriendRow(f: Friend, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(PCARD)
    ) {
        // clickable comes before padding, so taps anywhere in the padded area count as a tap on
        // the row.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank name falls back to nickname, using the same rule as the label below so the
            // avatar and the text always agree.
            AvatarBox(if (f.name.isNotBlank()) f.name else f.nickname, f.avatar, false, f.online, 42)
            Spacer(Modifier.width(12.dp))
            // Taking the leftover width lets a long name end in an ellipsis instead of overflowing
            // the row.
            Column(Modifier.weight(1f)) {
                Text(
                    if (f.name.isNotBlank()) f.name else f.nickname,
                    color = PTXT,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // With a blank username the account line is dropped and the row holds only the
                // name.
                if (f.username.isNotBlank()) {
                    Text(
                        "账号 " + f.username,
                        color = PSUB,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        // The divider sits outside the clickable Row, so tapping it does not trigger onClick.
        Divider()
    }
}
