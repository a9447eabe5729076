/*
 * Plays a 1.5-second ringtone burst, then reposts itself on CallCenter.main to run again 4 seconds
 * later.
 */
package com.cyvolin.chat

import android.media.ToneGenerator

private class ToneTask(private val tg: ToneGenerator) : Runnable {
    override fun run() {
        runCatching { tg.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1500) }
        CallCenter.main.postDelayed(this, 4000)
    }
}
