package com.cyvolin.chat

import java.io.File

/**
 * m.content is used as the download source; the Boolean comes from Api.downloadTo.
 */
internal suspend fun downloadVoice(m: Msg, f: File): Boolean = Api.downloadTo(m.content, f)
