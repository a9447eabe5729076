/*
 * Holds appearance settings as Compose state so the UI updates when they change. init loads them
 * once from private "ui_prefs" SharedPreferences, and the save functions update state and write to
 * disk together.
 */
package com.cyvolin.chat

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object UI {
    var dark by mutableStateOf(false)
    var fontScale by mutableStateOf(1.0f)
    /**
     * This default matches the fallback in init, so the color is the same before and after
     * loading.
     */
    var chatBg by mutableStateOf(0xFFEDEDED.toInt())
    private var sp: SharedPreferences? = null
    var loaded by mutableStateOf(false)
    fun init(ctx: Context) {
        // A repeat call does nothing, so the first Context's preferences stay bound.
        if (loaded) return
        val s = ctx.getSharedPreferences("ui_prefs", Context.MODE_PRIVATE)
        sp = s
        dark = s.getBoolean("dark", false)
        fontScale = s.getFloat("font", 1.0f)
        chatBg = s.getInt("chat_bg", 0xFFEDEDED.toInt())
        loaded = true
    }
    /**
     * If init has not run, sp is null and the value only changes in memory. apply() writes
     * asynchronously.
     */
    fun saveDark(v: Boolean) { dark = v; sp?.edit()?.putBoolean("dark", v)?.apply() }
    fun saveFont(v: Float) { fontScale = v; sp?.edit()?.putFloat("font", v)?.apply() }
    fun saveChatBg(v: Int) { chatBg = v; sp?.edit()?.putInt("chat_bg", v)?.apply() }
}
