/*
 * Receives JPush SDK callbacks for registration, custom messages and arrived notifications, and
 * each one only writes a log line under the tag vline-push.
 */
package com.cyvolin.chat

import android.content.Context
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

class JPushReceiver : JPushMessageReceiver() {
    override fun onRegister(context: Context?, regId: String?) {
        android.util.Log.i("vline-push", "onRegister regId=$regId")
    }
    override fun onMessage(context: Context?, message: CustomMessage?) {
        // A null message logs the text null through the safe call instead of throwing.
        android.util.Log.i("vline-push", "onMessage ${message?.message}")
    }
    override fun onNotifyMessageArrived(context: Context?, message: NotificationMessage?) {
        android.util.Log.i("vline-push", "notifyArrived ${message?.notificationTitle}")
    }
}
