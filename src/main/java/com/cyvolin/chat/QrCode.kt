/*
 * Builds the user's QR code and shows it in a dialog. payload turns a uid into the encoded text,
 * bitmap renders that text with ZXing into a square ARGB bitmap, and saveToGallery writes the
 * bitmap as a PNG through MediaStore. MyQrDialog renders the bitmap once per uid and saves it off
 * the main thread on request. A saving flag disables the button while a save is running. Both
 * QrCode helpers turn any exception into null or false instead of throwing.
 */
package com.cyvolin.chat

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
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

/**
 * ZXing 二维码生成 + 保存到相册。二维码载荷形如 vline:u:<uid>。
 */
object QrCode {
  /**
   * For example, uid 42 gives "vline:u:42".
   */
  fun payload(uid: Long): String = "vline:u:$uid"

  /** 生成二维码 Bitmap；失败返回 null */
  fun bitmap(text: String, size: Int = 720): Bitmap? = runCatching {
    // UTF-8 lets non-ASCII text encode. MARGIN 1 narrows the blank border ZXing adds around the
    // symbol.
    val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
    // The matrix is size by size, with modules scaled to fit. Text too long for a QR code throws
    // here, and the whole call returns null.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    // One Int per pixel: at the default 720 that is 518,400 ints, about 2 MB, held alongside the
    // bitmap itself.
    val pixels = IntArray(size * size)
    for (y in 0 until size) {
      // Row-major layout, so pixel (x, y) sits at y * size + x, which matches the stride of size
      // passed to setPixels.
      val off = y * size
      // Set modules become opaque black and the rest opaque white.
      for (x in 0 until size) pixels[off + x] = if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    // Copies the whole array in one call instead of writing pixel by pixel.
    bmp.setPixels(pixels, 0, size, 0, 0, size, size)
    bmp
  }.getOrNull()

  /** 保存到相册(MediaStore)。返回是否成功 */
  fun saveToGallery(ctx: Context, bmp: Bitmap, name: String): Boolean = runCatching {
    val values = ContentValues().apply {
      put(MediaStore.Images.Media.DISPLAY_NAME, "$name.png")
      put(MediaStore.Images.Media.MIME_TYPE, "image/png")
      // The RELATIVE_PATH column exists from API 29, so on older versions it is left out of the
      // values.
      if (Build.VERSION.SDK_INT >= 29) put(
        MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Miliao"
      )
    }
    // This return false leaves saveToGallery itself, because runCatching is inline, and it fires
    // before any stream is opened.
    val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
      ?: return false
    // use closes the stream even if compress throws. PNG is lossless, so the quality of 100 has no
    // effect.
    ctx.contentResolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    true
  }.getOrDefault(false)
}

/** 我的二维码弹窗：头像、昵称、ID、二维码，可保存到相册。 */
@Composable
fun MyQrDialog(me: Me?, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Falls back to Api.myId when me is null, so the QR code can still be built before profile
    // data arrives.
    val uid = me?.id ?: Api.myId
    // Shared by the button's enabled state and its label, so a second tap cannot start another
    // save while one is running.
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
                        // The file write runs on the IO dispatcher. The name is a prefix plus uid,
                        // and saveToGallery appends ".png".
                        val ok = withContext(Dispatchers.IO) { QrCode.saveToGallery(ctx, b, "miliao_qr_$uid") }
                        // Runs after withContext returns to the composition's scope, so the state
                        // write and Toast happen back on that dispatcher.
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
                // Shows the uid even when it is 0, in which case no QR code is drawn.
                Text("ID：$uid", color = PSUB, fontSize = 13.sp)
                Spacer(Modifier.height(14.dp))
                // The 220 dp box with 10 dp padding leaves 200 dp, and the 720 px bitmap is scaled
                // to fill it.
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
