/*
 * Composable rows for the contact lists: a generic entry row with an initial tile and an optional
 * count badge, a friend row and a group row. Each is a full-width column on the card color. The
 * column holds a clickable, padded row followed by an indented Divider, so stacked rows come out
 * separated.
 */
package com.cyvolin.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val CBLUE   = Color(0xFF3C7DF6)
internal val CRED    = Color(0xFFF04C4C)
val CBG     @Composable get() = PBG
val CARD    @Composable get() = PCARD
val CTXT    @Composable get() = PTXT
val CSUB    @Composable get() = PSUB
internal val CLINE   @Composable get() = PLINE

// Row that draws an entry with its initial, title, optional count badge and chevron.
@Composable
internal fun EntryRow(title: String, count: Int, dot: Color, onClick: () -> Unit) {
    Column(modifier=Modifier.fillMaxWidth().background(CARD),verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start){
        // clickable comes before padding, so the whole padded area reacts to a tap, while the
        // Divider below lies outside the click area.
        Row(modifier=Modifier.fillMaxWidth().clickable{onClick()}.padding(horizontal=16.dp,vertical=12.dp),
            verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.Start){
            // The tile shows only the first character of title, so an empty title leaves a plain
            // square filled with dot.
            Box(modifier=Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(dot),
                contentAlignment=Alignment.Center){Text(title.take(1),color=PCARD,fontSize=16.sp,fontWeight=FontWeight.Bold)}
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the title all leftover width, which pushes the badge and chevron to
            // the right edge.
            Text(title,color=CTXT,fontSize=15.sp,modifier=Modifier.weight(1f))
            // The badge appears only for a positive count. A count of 0 or below hides it, and 3
            // shows a red pill reading "3".
            if(count>0){Box(modifier=Modifier.clip(RoundedCornerShape(9.dp)).background(CRED).padding(horizontal=6.dp,vertical=1.dp),contentAlignment=Alignment.TopStart){Text(count.toString(),color=PCARD,fontSize=11.sp)}}
            Text("›",color=CSUB,fontSize=18.sp,modifier=Modifier.padding(start=6.dp))
        }
        Divider()
    }
}

// Thin separator line drawn under each friend row
@Composable
fun Divider() {
    // The 68 dp start inset equals EntryRow's 16 dp padding plus its 40 dp tile plus its 12 dp
    // spacer, so the line starts under the title text there.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 68.dp)
            .height(0.6.dp)
            .background(CLINE)
    )
}

// One entry of the friend list: avatar, display name and account, followed by a divider
@Composable
fun FriendRow(f: Friend, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(CARD)
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank name, including one of only spaces, falls back to nickname. The Text below
            // uses the same expression, so the avatar and the label always get the same string.
            AvatarBox(if (f.name.isNotBlank()) f.name else f.nickname, f.avatar, false, f.online, 42)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    if (f.name.isNotBlank()) f.name else f.nickname,
                    color = CTXT,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // With a blank username the account line is left out and only the name shows.
                if (f.username.isNotBlank()) {
                    Text(
                        "账号 " + f.username,
                        color = CSUB,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        Divider()
    }
}

/**
 * Group entry: avatar, one-line group name, then a line with the member count and a role label,
 * followed by a divider.
 */
@Composable
fun GroupRow(group: Group, onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().background(CARD),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            AvatarBox(group.name, group.avatar, true, false, 42)
            Spacer(Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = group.name,
                    color = CTXT,
                    fontSize = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Unlike the name, this line has no maxLines. For example, memberCount 1 with role
                // 1 gives "1 人 · 群主", and role 0 or any negative role gives just "1 人".
                Text(
                    // Any positive role other than owner (1) is shown as admin
                    text = "${group.memberCount} 人" + when {
                        group.role <= 0 -> ""
                        group.role == 1 -> " · 群主"
                        else -> " · 管理"
                    },
                    color = CSUB,
                    fontSize = 12.sp
                )
            }
        }
        Divider()
    }
}
