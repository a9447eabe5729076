/*
 * Deletes the given file; any exception is caught into the returned Result.
 */
package com.cyvolin.chat

import java.io.File

internal suspend fun sendVoiceDeleteFile(file: File) = runCatching { file.delete() }
