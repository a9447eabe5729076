/*
 * Supplies the app's palette as getters that return one of two fixed colors depending on UI.dark.
 * Because UI.dark is Compose state, a composable reading these getters recomposes when the mode
 * changes.
 */
package com.cyvolin.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val PBG: Color
    @Composable get() = if (UI.dark) Color(0xFF0F1115) else Color(0xFFF2F3F5)
val PCARD: Color
    @Composable get() = if (UI.dark) Color(0xFF1A1D23) else Color(0xFFFFFFFF)
val PTXT: Color
    @Composable get() = if (UI.dark) Color(0xFFE9EAEC) else Color(0xFF111318)
val PSUB: Color
    @Composable get() = if (UI.dark) Color(0xFF8B9099) else Color(0xFF8A8F99)
val PLINE: Color
    @Composable get() = if (UI.dark) Color(0xFF272B33) else Color(0xFFEDEDF0)
val PBAR: Color
    @Composable get() = if (UI.dark) Color(0xFF14161B) else Color(0xFFF7F7F8)
val PINPUT: Color
    @Composable get() = if (UI.dark) Color(0xFF1E222A) else Color(0xFFF7F7F7)
val PMINE: Color
    @Composable get() = if (UI.dark) Color(0xFF2F6B4A) else Color(0xFF95EC69)
val POTHER: Color
    @Composable get() = if (UI.dark) Color(0xFF23272F) else Color(0xFFFFFFFF)
