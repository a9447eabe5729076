/*
 * Reads the whole file on the IO dispatcher, returning null if reading throws.
 */
package com.cyvolin.chat

import java.io.File
import kotlinx.coroutines.Dispatchers

internal suspend fun sendVoiceReadBytes(file: File) = kotlinx.coroutines.withContext(Dispatchers.IO) {
    runCatching { file.readBytes() }.getOrNull()
}
