package com.cyvolin.chat

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * ZXing 二维码生成 + 保存到相册。二维码载荷形如 vline:u:<uid>。
 */
object QrCode {
  fun payload(uid: Long): String = "vline:u:$uid"

  /** 生成二维码 Bitmap；失败返回 null */
  fun bitmap(text: String, size: Int = 720): Bitmap? = runCatching {
    // A margin of 1 keeps the quiet zone to one module. UTF-8 lets non-ASCII text encode.
    val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val pixels = IntArray(size * size)
    for (y in 0 until size) {
      val off = y * size
      // The matrix is indexed [x, y]. Set bits become opaque black and the rest opaque white,
      // stored row by row; size 720 gives 518,400 ints.
      for (x in 0 until size) pixels[off + x] = if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    bmp.setPixels(pixels, 0, size, 0, 0, size, size)
    bmp
  }.getOrNull()

  /** 保存到相册(MediaStore)。返回是否成功 */
  fun saveToGallery(ctx: Context, bmp: Bitmap, name: String): Boolean = runCatching {
    val values = ContentValues().apply {
      put(MediaStore.Images.Media.DISPLAY_NAME, "$name.png")
      put(MediaStore.Images.Media.MIME_TYPE, "image/png")
      // RELATIVE_PATH exists only from API 29. Older systems use the default image location.
      if (Build.VERSION.SDK_INT >= 29) put(
        MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Miliao"
      )
    }
    val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
      ?: return false
    ctx.contentResolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    true
  }.getOrDefault(false)
}
