package com.cyvolin.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val CBLUE   = Color(0xFF3C7DF6)
private val CRED    = Color(0xFFF04C4C)
/**
 * Composable getters, so these can only be read during composition.
 */
val CBG     @Composable get() = PBG
val CARD    @Composable get() = PCARD
val CTXT    @Composable get() = PTXT
val CSUB    @Composable get() = PSUB
private val CLINE   @Composable get() = PLINE
