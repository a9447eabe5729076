package com.cyvolin.chat

import com.cyvolin.chat.CallCenter._ui
import com.cyvolin.chat.CallCenter.cancelInviteRetry
import com.cyvolin.chat.CallCenter.ended
import com.cyvolin.chat.CallCenter.finish
import com.cyvolin.chat.CallCenter.inviteTries
import com.cyvolin.chat.CallCenter.main
import com.cyvolin.chat.CallCenter.scheduleInviteRetry
import org.json.JSONObject

internal object SendInviteHandler : (JSONObject?) -> Unit {
  override fun invoke(r: JSONObject?) {
    main.post {
      val d = r?.optJSONObject("data")
      // A reply that arrives after the call ended (a hang-up before its callId came) cancels the
      // call it names, so the callee stops ringing.
      if (ended) { d?.optString("callId")?.takeIf { it.isNotBlank() }?.let { SocketMgr.emit("call:cancel", JSONObject().put("callId", it)) }; return@post }
      // Success cancels retries and stores callId; busy ends the call, dup is ignored, and other
      // replies retry while inviteTries is below 3.
      if (r != null && r.optInt("code") == 200 && d != null) { cancelInviteRetry(); _ui.value = _ui.value?.copy(callId = d.optString("callId")) }
      else if (r != null && r.optBoolean("busy")) finish("对方忙线中")
      else if (r != null && r.optBoolean("dup")) Unit
      else if (inviteTries < 3) scheduleInviteRetry()
      else finish(r?.optString("message").orEmpty().ifBlank { "呼叫失败，请重试" })
    }
  }
}
