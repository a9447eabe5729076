package com.cyvolin.chat

/**
 * One wallet log row (/wallet/logs): delta and balanceAfter in 金币, ts in ms. typeLabel names the
 * server's type codes.
 */
data class WLog(val delta: Double, val balanceAfter: Double, val type: String, val remark: String, val ts: Long) {
    val typeLabel: String
        get() = when (type) {
            "gift" -> "赠送"
            "rp_send" -> "发红包"
            "rp_grab" -> "领红包"
            "lottery" -> "抽奖"
            else -> type
        }
}
