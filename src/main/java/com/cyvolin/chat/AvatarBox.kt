/*
 * Draws a user avatar, either a circle or a square with rounded corners. It shows the picture from
 * rememberImage when one is loaded, and otherwise the first character of the name on a colour
 * chosen from the name's hash. rememberImage reads the bytes off the main thread, from a content
 * or file Uri or over the shared HTTP client. It yields null until it is done or on any failure,
 * so the letter shows first and stays if loading fails.
 */
package com.cyvolin.chat

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Indexed by the name's hash, so the same name always gets the same background colour.
 */
private val AVATAR_COLORS = listOf(0xFF5B8FF9, 0xFF61D9A7, 0xFFF6BD16, 0xFFE86452, 0xFF6DC8EC, 0xFF945FB9).map { Color(it) }

/** 头像：有图片时加载图片，否则在彩色底上显示名字首字；online 时右下角绿点。 */
@Composable
fun AvatarBox(name: String, avatar: String, isRound: Boolean, online: Boolean, sizeDp: Int) {
    // The corner radius grows with size by integer division, so a 36 dp avatar gets 6 dp corners
    // and a 44 dp one gets 7 dp.
    val shape = if (isRound) CircleShape else RoundedCornerShape((sizeDp / 6).dp)
    val img = rememberImage(avatar)
    Box(Modifier.size(sizeDp.dp)) {
        // Masking with 0x7fffffff clears the sign bit of the hash, so the remainder is always a
        // valid index from 0 to 5, even for names with a negative hashCode.
        Box(
            Modifier.size(sizeDp.dp).clip(shape).background(AVATAR_COLORS[(name.hashCode() and 0x7fffffff) % AVATAR_COLORS.size]),
            contentAlignment = Alignment.Center,
        ) {
            if (img != null) Image(img, name, Modifier.size(sizeDp.dp), contentScale = ContentScale.Crop)
            else Text(name.take(1), color = Color.White, fontSize = (sizeDp * 0.42f).sp)
        }
        // The online dot is a quarter of the avatar size, for example 9 dp for a 36 dp avatar,
        // drawn over the bottom-right corner with a white ring.
        if (online) Box(
            Modifier.align(Alignment.BottomEnd).size((sizeDp / 4).dp).clip(CircleShape)
                .background(Color(0xFF2BC25E)).border(1.5.dp, Color.White, CircleShape)
        )
    }
}

/** 网络图片（相对地址经 Api.abs）或本地 content:/file: Uri 的位图；加载完成前或失败时为 null。 */
@Composable
internal fun rememberImage(src: String): ImageBitmap? {
    val ctx = LocalContext.current
    // Keyed on src, so a new source restarts loading from a null value instead of showing the
    // previous picture.
    val img by produceState<ImageBitmap?>(null, src) {
        value = if (src.isBlank()) null else withContext(Dispatchers.IO) {
            runCatching {
                // content: and file: sources go through the ContentResolver. Anything else is made
                // absolute by Api.abs and fetched synchronously, which is why this runs on
                // Dispatchers.IO.
                val bytes = if (src.startsWith("content:") || src.startsWith("file:")) ctx.contentResolver.openInputStream(Uri.parse(src))?.use { it.readBytes() }
                else Api.client.newCall(Request.Builder().url(Api.abs(src)).build()).execute().use { it.body?.bytes() }
                // decodeByteArray returns null for data it can't decode. A null there, an
                // exception anywhere in the block, or a missing body all end as a null image.
                bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
            }.getOrNull()
        }
    }
    return img
}
