/*
 * Returns a copy of the message with sendState 2; other fields unchanged.
 */
package com.cyvolin.chat

internal object SendImageUploadFailed : (Msg) -> Msg { override fun invoke(m: Msg) = m.copy(sendState = 2) }
