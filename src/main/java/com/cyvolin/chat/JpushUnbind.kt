package com.cyvolin.chat

/** 登出时解绑推送，失败忽略。 */
internal suspend fun unbindJpushQuietly() { runCatching { Api.unbindJpush() } }
