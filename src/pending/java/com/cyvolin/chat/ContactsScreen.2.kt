package com.cyvolin.chat

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val CRED = Color(0xFFF04C4C)

// Row that draws an entry with its initial, title, optional count badge and chevron.
@Composable
private fun EntryRow(title: String, count: Int, dot: Color, onClick: () -> Unit) {
    Column(modifier=Modifier.fillMaxWidth().background(CARD),verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start){
        // clickable comes before padding, so taps anywhere in the padded row count, but not on the
        // Divider below it.
        Row(modifier=Modifier.fillMaxWidth().clickable{onClick()}.padding(horizontal=16.dp,vertical=12.dp),
            verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.Start){
            // take(1) on an empty title gives an empty string, so the tile shows only the dot
            // colour with no letter.
            Box(modifier=Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(dot),
                contentAlignment=Alignment.Center){Text(title.take(1),color=PCARD,fontSize=16.sp,fontWeight=FontWeight.Bold)}
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the title all leftover width, which keeps the badge and chevron at
            // the right edge.
            Text(title,color=CTXT,fontSize=15.sp,modifier=Modifier.weight(1f))
            // The badge shows only for positive counts; zero or negative hides it.
            if(count>0){Box(modifier=Modifier.clip(RoundedCornerShape(9.dp)).background(CRED).padding(horizontal=6.dp,vertical=1.dp),contentAlignment=Alignment.TopStart){Text(count.toString(),color=PCARD,fontSize=11.sp)}}
            Text("›",color=CSUB,fontSize=18.sp,modifier=Modifier.padding(start=6.dp))
        }
        Divider()
    }
}
