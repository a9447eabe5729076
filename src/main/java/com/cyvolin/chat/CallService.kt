/*
 * Runs a foreground service that keeps an ongoing, silent, low-priority notification visible
 * during a call. Callers use the companion's start, which creates the notification channel if it
 * is missing and then starts the service with a "text" extra. onStartCommand builds the
 * notification from that text and promotes the service to foreground, declaring microphone use on
 * API 29 and later. The companion's stop ends the service. Binding is not supported.
 */
package com.cyvolin.chat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

class CallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing, empty or blank "text" extra falls back to the built-in default status string.
        val text = intent?.getStringExtra("text").orEmpty().ifBlank { "语音通话中" }
        val n: Notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("密聊通话")
            .setContentText(text)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // If promotion to foreground throws, the service stops itself instead of continuing
        // without its notification.
        runCatching {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                startForeground(NOTIFY_ID, n)
            }
        }.onFailure { stopSelf() }
        // The system will not recreate this service after killing it.
        return START_NOT_STICKY
    }

    companion object {
        const val CHANNEL = "vline_call"
        const val NOTIFY_ID = 4102

        /**
         * Returns early below API 26, when no NotificationManager is available, or when the
         * channel already exists, so repeated calls are harmless.
         */
        fun ensureChannel(c: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = c.getSystemService(NotificationManager::class.java) ?: return
            if (nm.getNotificationChannel(CHANNEL) != null) return
            val ch = NotificationChannel(
                CHANNEL,
                "通话",
                NotificationManager.IMPORTANCE_LOW,
            )
            ch.description = "通话进行中的常驻通知"
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }

        /**
         * Any exception from creating the channel or starting the service is caught and dropped.
         */
        fun start(c: Context, text: String) {
            runCatching {
                ensureChannel(c)
                val i = Intent(c, CallService::class.java).putExtra("text", text)
                // From API 26 the service is started as a foreground service, and onStartCommand
                // then calls startForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    c.startForegroundService(i)
                } else {
                    c.startService(i)
                }
            }
        }

        fun stop(c: Context) {
            runCatching { c.stopService(Intent(c, CallService::class.java)) }
        }
    }
}
