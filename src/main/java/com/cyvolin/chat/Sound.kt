/*
 * Plays the default notification sound for a new message, skipping any call made within 700 ms of
 * the last one played.
 */
package com.cyvolin.chat

import android.media.RingtoneManager

/** 简单的消息提示音。节流 700ms 防止多条同时播。 */
object Sound {
    private var lastAt = 0L
    @Synchronized
    fun msg() {
        val now = System.currentTimeMillis()
        if (now - lastAt < 700) return
        lastAt = now
        runCatching {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            RingtoneManager.getRingtone(AppCtx.ctx, uri)?.play()
        }
    }
}
