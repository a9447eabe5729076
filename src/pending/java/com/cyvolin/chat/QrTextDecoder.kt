package com.cyvolin.chat

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun decodeQrText(ctx: Context, uri: Uri): String? {
    // Reading and decoding the image can block, so it runs on the IO dispatcher.
    return withContext(Dispatchers.IO) {
        decodeQrBitmap(ctx, uri)
    }
}
