/*
 * Records microphone audio as AAC in an MPEG-4 file under the cache's voice folder, one recording
 * at a time. start sets rec, file and startAt only once the recorder is running. stop and cancel
 * both clear them; stop keeps the file only if it is long enough and not empty, and cancel always
 * deletes it.
 */
package com.cyvolin.chat

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/** 录音：MediaRecorder 录 AAC 到缓存目录；stop() 返回文件，太短（不足 0.5 秒或没有数据）返回 null。 */
class VoiceRecorder {
    private var rec: MediaRecorder? = null
    private var file: File? = null
    private var startAt = 0L

    fun start(ctx: Context): Boolean {
        // Any recording still in progress is stopped and its file deleted before a new one begins.
        cancel()
        val f = File(File(ctx.cacheDir, "voice").apply { mkdirs() }, "voice_${System.currentTimeMillis()}.m4a")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            // MediaRecorder needs the source, format, encoder and output file set in this order
            // before prepare and start.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
            rec = r; file = f; startAt = System.currentTimeMillis()
            true
        } catch (e: Throwable) {
            r.release(); f.delete(); false
        }
    }

    /** Whole seconds since start, 0 when not recording. */
    fun seconds(): Int = if (rec == null) 0 else ((System.currentTimeMillis() - startAt) / 1000).toInt()

    fun stop(): File? {
        val r = rec ?: return null
        val f = file
        val ms = System.currentTimeMillis() - startAt
        // The fields are cleared first, so a second stop call returns null.
        rec = null; file = null
        // stop() throws when nothing was recorded.
        val ok = runCatching { r.stop() }.isSuccess
        r.release()
        // A 499 ms recording is discarded and its file deleted, even when stop succeeded.
        if (!ok || ms < 500 || f == null || f.length() <= 0L) { f?.delete(); return null }
        return f
    }

    fun cancel() {
        val r = rec ?: return
        runCatching { r.stop() }
        r.release()
        file?.delete()
        rec = null; file = null
    }
}
