// Stand-in for the JPush push SDK: the receiver base class whose callbacks the app overrides.
// A push reaches the device as a broadcast (action ACTION, to the app's package); as the SDK
// does, a notification is put in the tray (tapping it opens the app's launcher activity with
// JMessageExtra = {msg_id, n_title, n_content, n_extras}) and handed to onNotifyMessageArrived,
// a pass-through message to onMessage, a registration id to onRegister.
package cn.jpush.android.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage
import org.json.JSONObject

abstract class JPushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        intent.getStringExtra(REGISTRATION_ID)?.let { onRegister(context, it) }
        intent.getStringExtra(MESSAGE)?.let { onMessage(context, CustomMessage(it)) }
        val title = intent.getStringExtra(TITLE) ?: return
        val msgId = intent.getStringExtra(MSG_ID) ?: System.currentTimeMillis().toString()
        val extra = JSONObject().put("msg_id", msgId).put("n_title", title)
            .put("n_content", intent.getStringExtra(ALERT) ?: "").put("n_extras", intent.getStringExtra(EXTRA) ?: "{}")
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("JMessageExtra", extra.toString())
        val nm = context.getSystemService(NotificationManager::class.java)!!
        val channel = intent.getStringExtra(CHANNEL_ID) ?: "JPush"
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(channel) == null)
            nm.createNotificationChannel(NotificationChannel(channel, "推送", NotificationManager.IMPORTANCE_DEFAULT))
        @Suppress("DEPRECATION")
        val n = (if (Build.VERSION.SDK_INT >= 26) android.app.Notification.Builder(context, channel) else android.app.Notification.Builder(context))
            .setSmallIcon(context.applicationInfo.icon).setContentTitle(title).setContentText(intent.getStringExtra(ALERT))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, msgId.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
        nm.notify(msgId.hashCode(), n)
        onNotifyMessageArrived(context, NotificationMessage(title))
    }
    open fun onRegister(context: Context?, regId: String?) {}
    open fun onMessage(context: Context?, message: CustomMessage?) {}
    open fun onNotifyMessageArrived(context: Context?, message: NotificationMessage?) {}

    companion object {
        const val ACTION = "cn.jpush.android.intent.RECEIVE_MESSAGE"
        const val REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID"
        const val MESSAGE = "cn.jpush.android.MESSAGE"
        const val TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE"
        const val ALERT = "cn.jpush.android.ALERT"
        const val EXTRA = "cn.jpush.android.EXTRA"
        const val MSG_ID = "cn.jpush.android.MSG_ID"
        const val CHANNEL_ID = "cn.jpush.android.NOTIFICATION_CHANNEL_ID"
    }
}
