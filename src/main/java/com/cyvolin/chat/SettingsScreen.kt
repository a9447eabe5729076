/*
 * Draws the settings page as one composable: a fixed top bar with a back control, then a scrolling
 * stack of cards for dark mode, font size, chat background and version info. Each control reads
 * its current value from a field on UI and, when tapped, passes the chosen value to the matching
 * UI save method. Apart from the scroll position, the screen keeps no state of its own. The caller
 * handles going back through onBack.
 */
package com.cyvolin.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

// 聊天背景预设色块：标题 + 颜色
private val BG_SWATCHES = listOf(
    "默认" to 0xFFEDEDED.toInt(),
    "浅灰" to 0xFFF5F6F8.toInt(),
    "米黄" to 0xFFF6F0E3.toInt(),
    "淡绿" to 0xFFE6F2EA.toInt(),
    "淡蓝" to 0xFFE6EEF8.toInt(),
    "夜间" to 0xFF14161B.toInt(),
)

/**
 * The whole page is rebuilt from the UI fields each time it composes. Selection highlights
 * therefore show whatever dark, fontScale and chatBg hold at that moment.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // The top bar keeps its natural height, and the weighted body below takes the rest of the
    // screen.
    Column(Modifier.fillMaxSize().background(PBG)) {
        // 顶栏：返回 + 标题
        Row(
            Modifier.fillMaxWidth().background(PCARD)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The padding comes after clickable, so it sits inside the touch area and widens the
            // tap target around the arrow glyph.
            Text("‹", color = PTXT, fontSize = 26.sp,
                modifier = Modifier.clickable { onBack() }.padding(horizontal = 6.dp))
            Text("设置", color = PTXT, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }

        // weight(1f) limits this column to the height left under the top bar. Only the settings
        // body scrolls, and the top bar stays in place.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(12.dp))

            // ===== 深色模式 =====
            Row(
                Modifier.fillMaxWidth().background(PCARD).padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("深色模式", color = PTXT, fontSize = 15.sp)
                    Text("夜里看着不刺眼", color = PSUB, fontSize = 11.sp)
                }
                // The switch shows UI.dark and sends the new boolean straight to UI.saveDark. It
                // flips only if UI.dark reads back the saved value.
                Switch(checked = UI.dark, onCheckedChange = { UI.saveDark(it) })
            }

            Spacer(Modifier.height(12.dp))

            // ===== 字体大小 =====
            Column(Modifier.fillMaxWidth().background(PCARD).padding(16.dp)) {
                Text("字体大小", color = PTXT, fontSize = 15.sp)
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // The match uses a 0.01 tolerance instead of float equality, so a stored
                    // 1.1500001 still selects the 1.15 chip. A scale far from all three presets,
                    // such as 1.2, selects no chip.
                    listOf("标准" to 1.0f, "大" to 1.15f, "特大" to 1.3f).forEach { (label, scale) ->
                        val selected = abs(UI.fontScale - scale) < 0.01f
                        // Each chip gets an equal share of the row. The 8dp end padding is applied
                        // before clip and background, so it leaves a gap after every chip, the
                        // last one included. Because clickable comes before the vertical padding,
                        // the whole chip is tappable.
                        Box(
                            Modifier.weight(1f).padding(end = 8.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (selected) Color(0xFF3C7DF6) else PLINE)
                                .clickable { UI.saveFont(scale) }
                                .padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The highlight blue 0xFF3C7DF6 is repeated here and in the background
                            // section. Changing the accent means editing every use.
                            Text(label, color = if (selected) Color.White else PTXT, fontSize = 13.sp)
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text("调大后全 App 的文字都会跟着变大（聊天、列表、按钮）",
                    color = PSUB, fontSize = 11.sp)
            }

            Spacer(Modifier.height(12.dp))

            // ===== 聊天背景 =====
            Column(Modifier.fillMaxWidth().background(PCARD).padding(16.dp)) {
                Text("聊天背景", color = PTXT, fontSize = 15.sp)
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // Selection compares whole ARGB ints exactly. A chatBg value that is not one
                    // of the six presets leaves every swatch unselected.
                    BG_SWATCHES.forEach { (name, colorValue) ->
                        val selected = UI.chatBg == colorValue
                        // The click target is the whole column, so the circle and the label
                        // beneath it both select the swatch.
                        Column(
                            Modifier.weight(1f).clickable { UI.saveChatBg(colorValue) },
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // clip comes before background, so the color fills a circle. The
                            // border is also drawn with CircleShape, and its width grows from 1dp
                            // to 2dp when the swatch is selected.
                            Box(
                                Modifier.size(38.dp).clip(CircleShape)
                                    .background(Color(colorValue))
                                    .border(
                                        if (selected) 2.dp else 1.dp,
                                        if (selected) Color(0xFF3C7DF6) else PLINE,
                                        CircleShape
                                    )
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(name, color = if (selected) Color(0xFF3C7DF6) else PSUB, fontSize = 10.sp)
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            // ===== 版本信息 =====
            Column(Modifier.fillMaxWidth().background(PCARD).padding(16.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("版本", color = PTXT, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    Text("原生版 2.1.0", color = PSUB, fontSize = 13.sp)
                }
                Spacer(Modifier.height(8.dp))
                Text("设置保存在本机，换手机需要重新设置；不影响其他设备上的聊天记录。",
                    color = PSUB, fontSize = 11.sp)
            }

            // This bottom spacer leaves space after the last card at the end of the scroll.
            Spacer(Modifier.height(30.dp))
        }
    }
}
