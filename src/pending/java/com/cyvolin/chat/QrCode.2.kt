package com.cyvolin.chat

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 二维码：生成 + 保存到相册。 */
object QrCode {
    /** 二维码载荷：纯数字 uid。 */
    fun payload(uid: Long): String = uid.toString()

    /** 二维码 bitmap：容错 H + 白边；生成失败返回 null。 */
    fun bitmap(content: String, size: Int): Bitmap? {
        return try {
            // Level H lets about 30% of the code be damaged and still decode. MARGIN is the quiet
            // zone in modules, not pixels.
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.MARGIN to 2
            )
            // Width and height are both size, so the code stays square; any encoding failure, such
            // as content too long for level H, is caught below and yields null.
            val bm = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
            val pix = IntArray(size * size)
            for (y in 0 until size) {
                val off = y * size
                // BitMatrix is indexed [column, row], while pix is row-major. At size 720, pixel
                // (x=5, y=2) goes to index 2*720+5 = 1445.
                for (x in 0 until size) pix[off + x] = if (bm[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
            }
            // ARGB_8888 takes 4 bytes per pixel, so 720×720 comes to about 2 MB.
            Bitmap.createBitmap(pix, size, size, Bitmap.Config.ARGB_8888)
        } catch (e: Exception) { null }
    }

    // === 保存到相册 ===
    fun saveToGallery(ctx: Context, bm: Bitmap, name: String): Boolean {
        return try {
            val cv = ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "$name.png"); put(MediaStore.Images.Media.MIME_TYPE, "image/png") }
            // If insert returns null, the save reports failure and no stream is opened.
            val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) ?: return false
            // PNG is lossless, so the quality value 100 has no effect.
            ctx.contentResolver.openOutputStream(uri)?.use { os -> bm.compress(Bitmap.CompressFormat.PNG, 100, os) }
            true
        } catch (e: Exception) { false }
    }
}

/** 我的二维码弹窗：头像、昵称、ID、二维码，可保存到相册。 */
@Composable
fun MyQrDialog(me: Me?, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // When me is null, this falls back to Api.myId.
    val uid = me?.id ?: Api.myId
    var saving by remember { mutableStateOf(false) }
    // uid 无效时不生成二维码
    val bmp = remember(uid) { if (uid > 0L) QrCode.bitmap(QrCode.payload(uid), 720) else null }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = {
                    val b = bmp ?: return@TextButton
                    saving = true
                    scope.launch {
                        // PNG encoding and the MediaStore write run on Dispatchers.IO. The
                        // coroutine then resumes on the composition's main dispatcher, so saving
                        // and Toast are touched on the main thread.
                        val ok = withContext(Dispatchers.IO) { QrCode.saveToGallery(ctx, b, "miliao_qr_$uid") }
                        saving = false
                        Toast.makeText(ctx, if (ok) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()
                    }
                },
                enabled = bmp != null && !saving
            ) {
                Text(if (saving) "保存中…" else "保存到相册")
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text("关闭") }
        },
        title = { Text("我的二维码") },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                AvatarBox(me?.name ?: "我", me?.avatar ?: "", false, true, 60)
                Spacer(Modifier.height(8.dp))
                Text(me?.name ?: "", color = PTXT, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(2.dp))
                Text("ID：$uid", color = PSUB, fontSize = 13.sp)
                Spacer(Modifier.height(14.dp))
                Box(
                    Modifier.size(220.dp).clip(RoundedCornerShape(12.dp)).background(Color.White).padding(10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    if (bmp != null) {
                        Image(bmp.asImageBitmap(), "我的二维码", Modifier.fillMaxSize())
                    } else {
                        Text("二维码生成失败", color = PSUB, fontSize = 13.sp)
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text("对方用「扫一扫」或从相册识别即可加我", color = PSUB, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
        }
    )
}
