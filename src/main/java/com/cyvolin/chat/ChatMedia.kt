package com.cyvolin.chat

import android.Manifest
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Media permissions the pickers ask for first; the kind waits in pendingPick until granted. */
internal fun mediaPerms(): Array<String> =
    if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

internal fun launchPicker(
    videoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    imgPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    kind: String,
) {
    if (kind == "video") videoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
    else imgPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

internal fun pickMedia(
    videoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    imgPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    photoPerm: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    ctx: Context, pendingPick: MutableState<String?>, kind: String,
) {
    val perms = mediaPerms()
    if (perms.all { hasPermission(ctx, it) }) launchPicker(videoPicker, imgPicker, kind)
    else { pendingPick.value = kind; photoPerm.launch(perms) }
}

internal fun updateMsg(msgs: MutableState<List<Msg>>, id: Long, f: (Msg) -> Msg) {
    msgs.value = msgs.value.map { if (it.id == id) f(it) else it }
}

/** Optimistic row (sendState 1) with a negative temporary id, shown at the bottom. */
internal fun addPending(msgs: MutableState<List<Msg>>, listState: LazyListState, scope: CoroutineScope, conv: Conv, msgType: Int, content: String, caption: String = ""): Long {
    val id = -System.nanoTime()
    msgs.value = msgs.value + Msg(id, Api.myId, msgType, content, System.currentTimeMillis(), true, conv.chatType, caption = caption, sendState = 1)
    scope.launch { listState.scrollToItem(msgs.value.size) }
    return id
}

/** 发图片：每张先显示本地 Uri（pendingUris），上传后发 msg_type 2。 */
internal fun sendImages(ctx: Context, scope: CoroutineScope, conv: Conv, msgs: MutableState<List<Msg>>, listState: LazyListState, pendingUris: SnapshotStateMap<Long, Uri>, uris: List<Uri>) {
    for (uri in uris) {
        val id = addPending(msgs, listState, scope, conv, 2, "")
        pendingUris[id] = uri
        scope.launch {
            val bytes = withContext(Dispatchers.IO) { runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() }
            if (bytes == null) { updateMsg(msgs, id, SendImageReset2); return@launch }
            val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
            val ext = mime.substringAfter('/').replace("jpeg", "jpg")
            val up = runCatching { Api.upload(bytes, "img_${System.currentTimeMillis()}.$ext", mime) }.getOrNull()
            if (up == null) { updateMsg(msgs, id, SendImageReset3); return@launch }
            updateMsg(msgs, id) { it.copy(content = up.first) }
            val r = Api.sendMsg(conv.chatType, conv.peerId, 2, up.first)
            if (r == null) updateMsg(msgs, id, SendImageReset5)
            else updateMsg(msgs, id) { it.copy(id = r.optLong("id"), createdAt = r.optLong("created_at") * 1000L, sendState = 0) }
        }
    }
}

/** 录音：先要麦克风权限，再开始录并置 recording。 */
internal fun startRecord(ctx: Context, rec: VoiceRecorder, micPerm: ManagedActivityResultLauncher<String, Boolean>, recSec: MutableState<Int>, recording: MutableState<Boolean>) {
    if (!hasPermission(ctx, Manifest.permission.RECORD_AUDIO)) { micPerm.launch(Manifest.permission.RECORD_AUDIO); return }
    if (rec.start(ctx)) { recSec.value = 0; recording.value = true } else toast(ctx, "无法录音")
}

/** 发语音：caption 带秒数，上传后发 msg_type 7；发出后删掉录音文件。 */
internal fun sendVoice(conv: Conv, scope: CoroutineScope, msgs: MutableState<List<Msg>>, listState: LazyListState, ctx: Context, f: File, sec: Int) {
    val id = addPending(msgs, listState, scope, conv, 7, f.absolutePath, "$sec")
    scope.launch {
        val bytes = sendVoiceReadBytes(f)
        if (bytes == null) { updateMsg(msgs, id, SendVoiceResetMsg1); return@launch }
        val up = runCatching { Api.upload(bytes, f.name, "audio/mp4") }.getOrNull()
        if (up == null) { updateMsg(msgs, id, SendVoiceResetMsg2); return@launch }
        val r = Api.sendMsg(conv.chatType, conv.peerId, 7, up.first, caption = "$sec")
        if (r == null) { updateMsg(msgs, id, SendVoiceResetMsg3); return@launch }
        updateMsg(msgs, id) { SendVoiceServerMsg(r)(SendVoiceSetUp(up)(it)) }
        sendVoiceDeleteFile(f)
    }
}

/** Cached copy of a downloaded media file, named after the URL's last path segment. */
internal fun mediaCacheFile(ctx: Context, content: String): File =
    File(File(ctx.cacheDir, "media"), content.substringBefore('?').substringAfterLast('/').ifBlank { content.hashCode().toString() })

/** A local file (a recording not yet uploaded, or a cached download) or Api.abs(content); "" if none. */
internal fun resolveUrl(ctx: Context, content: String): String {
    if (content.isBlank()) return ""
    if (content.startsWith("/") && File(content).isFile) return content
    val f = mediaCacheFile(ctx, content)
    return if (f.length() > 0L) f.absolutePath else Api.abs(content)
}

/** MediaPlayer that starts once prepared and reports progress (0..1) every 200 ms on the main thread. */
internal fun createAndStartVoice(ctx: Context, url: String, onProgress: (Float) -> Unit, onComplete: () -> Unit): MediaPlayer? {
    val mp = MediaPlayer()
    val h = Handler(Looper.getMainLooper())
    val tick = object : Runnable {
        // Stops by itself once the player is released (its getters throw then).
        override fun run() {
            runCatching { if (mp.isPlaying && mp.duration > 0) onProgress(mp.currentPosition.toFloat() / mp.duration) }
                .onSuccess { h.postDelayed(this, 200) }
        }
    }
    return try {
        mp.setDataSource(url)
        mp.setOnPreparedListener { it.start(); h.post(tick) }
        mp.setOnCompletionListener { h.removeCallbacks(tick); it.release(); onComplete() }
        mp.setOnErrorListener { p, _, _ -> h.removeCallbacks(tick); p.release(); onComplete(); true }
        mp.prepareAsync()
        mp
    } catch (e: Throwable) {
        mp.release(); null
    }
}

internal fun stopVoice(player: MutableState<MediaPlayer?>, playing: MutableState<Long>, voicePos: MutableState<Float>) {
    player.value?.let { runCatching { it.stop() }; it.release() }
    player.value = null; playing.value = 0L; voicePos.value = 0f
}

/** 播放语音：点正在播的暂停；否则下载到缓存（DownloadTo.kt）再播。 */
internal fun playVoice(scope: CoroutineScope, playing: MutableState<Long>, player: MutableState<MediaPlayer?>, voicePos: MutableState<Float>, ctx: Context, m: Msg) {
    if (playing.value == m.id) { player.value?.pause(); playing.value = 0L; return }
    stopVoice(player, playing, voicePos)
    scope.launch {
        val local = resolveUrl(ctx, m.content)
        val src = if (local.startsWith("/")) local else mediaCacheFile(ctx, m.content).takeIf { downloadVoice(m, it) }?.absolutePath
        if (src == null) { toast(ctx, "语音加载失败"); return@launch }
        playing.value = m.id; voicePos.value = 0f
        val mp = createAndStartVoice(ctx, src,
            onProgress = { pos -> if (playing.value == m.id) voicePos.value = pos },
            onComplete = {
                if (playing.value == m.id) { playing.value = 0L; voicePos.value = 0f }
                player.value = null
            })
        if (mp != null) player.value = mp else playing.value = 0L
    }
}
