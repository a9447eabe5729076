// Stand-in for the JPush push SDK: a notification as the SDK hands it to the receiver.
package cn.jpush.android.api

class NotificationMessage(@JvmField var notificationTitle: String? = null)
