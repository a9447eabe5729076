/*
 * On the main thread, ends the call unless the accept reply is non-null with code 200, using its
 * message or a fixed fallback text.
 */
package com.cyvolin.chat

import com.cyvolin.chat.CallCenter.finish
import com.cyvolin.chat.CallCenter.main
import org.json.JSONObject

internal object AcceptHandler : (JSONObject?) -> Unit {
  override fun invoke(r: JSONObject?) {
    main.post {
      if (r == null || r.optInt("code") != 200)
        finish(r?.optString("message").orEmpty().ifBlank { "通话已结束" })
    }
  }
}
