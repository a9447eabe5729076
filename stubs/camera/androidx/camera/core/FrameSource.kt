// Stand-in for CameraX (androidx.camera, not served on Maven Central): where the stand-in camera's
// frames come from. The system property "chat.camera.image" names an image file (PNG/JPEG); each
// frame is that image converted to YUV_420_888 (BT.601), as a camera pointed at it would deliver.
// Without the property or with an unreadable file the camera delivers no frames.
package androidx.camera.core

import android.graphics.BitmapFactory
import java.io.File
import java.nio.ByteBuffer

internal object FrameSource {
    const val PROPERTY = "chat.camera.image"

    private var cachedPath: String? = null
    private var cachedStamp = 0L
    private var cached: Frame? = null

    @Synchronized
    fun next(): Frame? {
        val path = System.getProperty(PROPERTY) ?: return null
        val f = File(path)
        if (!f.isFile) return null
        if (path != cachedPath || f.lastModified() != cachedStamp) {
            cachedPath = path; cachedStamp = f.lastModified()
            cached = BitmapFactory.decodeFile(path)?.let { bmp ->
                val w = bmp.width and 1.inv(); val h = bmp.height and 1.inv()
                val px = IntArray(w * h)
                bmp.getPixels(px, 0, w, 0, 0, w, h)
                Frame.fromArgb(px, w, h)
            }
        }
        return cached
    }
}

/** A YUV_420_888 frame with three planes: Y (w×h), U and V (w/2×h/2), pixel stride 1. */
internal class Frame(val width: Int, val height: Int, private val y: ByteArray, private val u: ByteArray, private val v: ByteArray) {
    fun proxy(onClose: () -> Unit): ImageProxy = object : ImageProxy {
        override val width = this@Frame.width
        override val height = this@Frame.height
        override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(plane(y, width), plane(u, width / 2), plane(v, width / 2))
        override val imageInfo = object : ImageInfo { override val rotationDegrees = 0 }
        override fun close() = onClose()
    }

    private fun plane(b: ByteArray, stride: Int) = object : ImageProxy.PlaneProxy {
        override val buffer: ByteBuffer = ByteBuffer.wrap(b).asReadOnlyBuffer()
        override val rowStride = stride
        override val pixelStride = 1
    }

    companion object {
        fun fromArgb(px: IntArray, w: Int, h: Int): Frame {
            val y = ByteArray(w * h); val u = ByteArray(w * h / 4); val v = ByteArray(w * h / 4)
            for (j in 0 until h) for (i in 0 until w) {
                val c = px[j * w + i]
                val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
                y[j * w + i] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                if (j % 2 == 0 && i % 2 == 0) {
                    val k = (j / 2) * (w / 2) + i / 2
                    u[k] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                    v[k] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                }
            }
            return Frame(w, h, y, u, v)
        }
    }
}
