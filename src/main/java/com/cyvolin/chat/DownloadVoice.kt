package com.cyvolin.chat

import java.io.File

/**
 * m.content is used as the download source; the Boolean comes from downloadTo (DownloadTo.kt).
 */
internal suspend fun downloadVoice(m: Msg, f: File): Boolean = downloadTo(f, m.content)
