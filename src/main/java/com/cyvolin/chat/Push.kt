/*
 * Drives the push SDK for the app. init starts the SDK and creates the notification channels, bind
 * and unbind attach or remove the user's uid as alias, and fromIntent reads a tapped
 * notification's extras back into a conversation key. bind and unbind share the seq counter, so
 * each alias call carries a fresh sequence number. Each SDK call sits inside runCatching, so a
 * failing SDK leaves the app running with push inactive. registrationId and the alias calls read
 * AppCtx.ctx, so it must be set before they run.
 */
package com.cyvolin.chat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * 离线推送(极光)：初始化 SDK、建立通知渠道、用 uid 设置 alias，
 * 以及解析点击通知后的 Intent 得到要打开的会话。
 */
object Push {
  private const val TAG = "vline-push"
  // 普通消息渠道
  const val CH_MSG = "msg"
  // 语音来电渠道：IMPORTANCE_HIGH + 来电铃声 + [0,600,400,600] 震动 + 绕过免打扰。
  // 注意：Android 8+ 渠道一旦创建，其铃声/震动锁死；要改铃声只能换渠道 id。
  const val CH_CALL = "call"

  /** 点击通知 Intent 中 JMessageExtra 的键 */
  const val EXTRA_MSG = "JMessageExtra"

  /** 点击通知 Intent 中附加字段 JSON 的键 */
  const val EXTRA = "cn.jpush.android.EXTRA"

  /**
   * The getter runs on every read rather than caching. It yields an empty string when the SDK
   * throws or returns null, so callers always get a non-null value.
   */
  val registrationId: String get() = runCatching {
    JPushInterface.getRegistrationID(AppCtx.ctx)
  }.getOrNull() ?: ""

  /** 初始化 JPush 并建立通知渠道。 */
  fun init(ctx: Context) {
    // One runCatching covers all four steps, so a throw from any step skips the steps after it,
    // channel creation included.
    runCatching {
      JPushInterface.setDebugMode(false)
      JCollectionAuth.setAuth(ctx, true)
      JPushInterface.init(ctx)
      createChannels(ctx)
    }
    // 延迟打印 registrationId，仅供调试
    Handler(Looper.getMainLooper()).postDelayed({
      // Runs even when init threw, in which case it logs an empty id.
      Log.i(TAG, "registrationId=$registrationId")
    }, 6000)
  }

  /**
   * Android 8+ 建立消息与来电两个通知渠道，各自用 runCatching 独立创建。
   */
  private fun createChannels(ctx: Context) {
    // Notification channels exist only from API 26, so older devices skip channel setup entirely.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    // If the service is missing or of another type, neither channel is created and nothing is
    // reported.
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
    // 普通消息
    runCatching {
      // Created in its own runCatching, so a failure here does not stop the call channel below.
      nm.createNotificationChannel(NotificationChannel(CH_MSG, "新消息", NotificationManager.IMPORTANCE_DEFAULT))
    }
    // 来电：来电铃声 + 震动节奏 + 绕过勿扰
    runCatching {
      val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      NotificationChannel(CH_CALL, "语音来电", NotificationManager.IMPORTANCE_HIGH).apply {
        description = "语音通话来电提醒"
        enableVibration(true)
        // 立即开始：震 600ms、停 400ms、再震 600ms
        vibrationPattern = longArrayOf(0, 600, 400, 600)
        setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), attrs)
        setBypassDnd(true)
        setShowBadge(true)
      }.also { nm.createNotificationChannel(it) }
    }
  }

  /**
   * 把本端 uid 作为 alias 绑定到推送通道。分别在 0s / 3s / 10s 后各尝试一次，
   * 仅在已有登录 token 时才设置。
   */
  fun bind(uid: Long) {
    // A zero or negative uid is treated as no user, and no attempts are scheduled.
    if (uid <= 0) return
    // The three posts are independent. If a token exists at every attempt, setAlias runs three
    // times with sequence numbers n, n+1 and n+2.
    for (delay in longArrayOf(0, 3000, 10000)) {
      Handler(Looper.getMainLooper()).postDelayed({
        runCatching {
          if (!Api.token.isNullOrBlank()) {
            // The token is checked when each post runs, not when bind is called, so a token that
            // appears within 10 s still gets the alias set.
            JPushInterface.setAlias(AppCtx.ctx, seq.getAndIncrement(), uid.toString())
          }
        }
      }, delay)
    }
  }

  fun unbind() {
    // Unlike bind, this runs at once with no token check and uses one sequence number.
    runCatching { JPushInterface.deleteAlias(AppCtx.ctx, seq.getAndIncrement()) }
  }

  /**
   * Starts at 1 and is shared by setAlias and deleteAlias. getAndIncrement gives each call its own
   * number even across threads.
   */
  private val seq = AtomicInteger(1)

  /**
   * 从推送点击的 Intent 中解析出要打开的会话(chatType, peerId)。
   * - [EXTRA] 键上是 JSON 串，字段在顶层(peer_id/chat_type)
   * - 否则取 [EXTRA_MSG] 键上的 JMessageExtra，自定义字段若裹在嵌套的 n_extras 里则再解一层
   */
  fun fromIntent(intent: Intent?): Pair<Int, Long>? {
    intent ?: return null
    return try {
      var j: JSONObject? = null
      // A malformed JSON string under EXTRA leaves j null and falls through to the EXTRA_MSG path.
      intent.getStringExtra(EXTRA)?.let { j = runCatching { JSONObject(it) }.getOrNull() }
      if (j == null) {
        intent.getStringExtra(EXTRA_MSG)?.let { jm ->
          runCatching {
            val msg = JSONObject(jm)
            // optString returns an empty string when n_extras is absent, so the outer message is
            // used. If n_extras is present but not valid JSON, runCatching swallows the error and
            // j stays null.
            val n = msg.optString("n_extras")
            j = if (n.isNotBlank()) JSONObject(n) else msg
          }
        }
      }
      val o = j ?: return null
      // A missing peer_id reads as 0 and is rejected below. A chat_type of 2 gives 2, and any
      // other or missing value gives 1, so {"peer_id":42,"chat_type":3} yields (1, 42).
      val pid = o.optLong("peer_id", 0)
      if (pid <= 0) return null
      (if (o.optInt("chat_type", 1) == 2) 2 else 1) to pid
    } catch (_: Exception) { null }
  }
}
