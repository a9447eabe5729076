package com.cyvolin.chat

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun decodeQrText(ctx: Context, uri: Uri): String? {
    // Reading and decoding the image can block, so it runs on the IO dispatcher.
    return withContext(Dispatchers.IO) {
        decodeQrFromUri(ctx, uri)
    }
}

/** Reads the picked image, downscaled to at most about 1600 px a side, and decodes the QR in it. */
fun decodeQrFromUri(ctx: Context, uri: Uri): String? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // Only bounds gets the size (decodeStream returns null); a non-image fails the decode below.
    ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1600) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    val bmp = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
    return decodeQrBitmap(bmp)
}
