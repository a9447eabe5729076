// Stand-in for the JPush push SDK: a custom (pass-through) message.
package cn.jpush.android.api

class CustomMessage(@JvmField var message: String? = null)
