/*
 * Deletes the pair's file; any exception is caught into the returned Result.
 */
package com.cyvolin.chat

import java.io.File

internal suspend fun sendVideoDeleteFile(info: Pair<File, Int>) = runCatching { info.first.delete() }
