/*
 * Shows a full-screen camera scanner that requests camera permission, binds a CameraX preview and
 * a frame analyzer to the lifecycle, and passes the first decoded text to onResult on the main
 * thread. Each analyzed frame goes from its three YUV planes to an NV21 byte array, then to JPEG,
 * then to a Bitmap, is rotated upright, and is read by ZXing. The done flag, camera, provider and
 * tip text are shared by the Compose UI, the main-thread bind retries and the single analyzer
 * thread. Leaving composition unbinds the provider and stops the analyzer thread.
 */
package com.cyvolin.chat

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors

/**
 * 扫码页：CameraX Preview + ImageAnalysis，用 ZXing 解码。
 */
@Composable
fun QrScanScreen(
    onBack: () -> Unit,
    onResult: (String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var torch by remember { mutableStateOf(false) }
    var cam by remember { mutableStateOf<Camera?>(null) }
    var camProvider by remember { mutableStateOf<ProcessCameraProvider?>(null) }
    var tip by remember { mutableStateOf("把二维码放进框里") }
    // Latches after the first successful decode, so the analyzer drops every later frame and
    // onResult fires at most once.
    var done by remember { mutableStateOf(false) }
    // Starts from the current grant, so the permission request below is launched only when access
    // is missing.
    var permOk by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
        )
    }

    val camPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        permOk = granted
        if (!granted) tip = "没有相机权限，请到 设置 → 应用 → 密聊原生 里打开相机"
    }
    // Runs once. On denial the callback sets the tip, and permOk stays false, so the preview view
    // is never created.
    LaunchedEffect(Unit) {
        if (!permOk) camPerm.launch(Manifest.permission.CAMERA)
    }
    // The analyzer's thread, shut down with the camera when the screen leaves composition.
    val exec = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(Unit) {
        onDispose {
            // 退出一定 unbind，别霸占
            runCatching { camProvider?.unbindAll() }
            camProvider = null
            exec.shutdown()
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (permOk) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { c ->
                    val view = PreviewView(c).apply {
                        scaleType = PreviewView.ScaleType.FILL_CENTER
                        // COMPATIBLE 模式：用 TextureView 而非 SurfaceView
                        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                    }
                    val future = ProcessCameraProvider.getInstance(c)
                    var tries = 0
                    var last = 0L

                    fun doBind() {
                        // This runs from the future's listener, so the future is normally
                        // complete. runCatching turns a failed get into null.
                        val provider = runCatching { future.get() }.getOrNull()
                        if (provider == null) {
                            // tries is shared with the bind-failure retry below, so the two paths
                            // together allow three retries, at tries 0, 1 and 2. The next failure
                            // only sets the tip.
                            if (tries++ < 3) view.postDelayed({ doBind() }, 500) else tip = "相机服务没准备好，请退出重进"
                            return
                        }
                        camProvider = provider
                        // Unbinding first clears any use cases still bound on the shared provider,
                        // so binding preview and analysis again cannot collide with them.
                        runCatching {
                            // 兜底：unbindAll 先，再 bind
                            provider.unbindAll()
                            val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
                            val analysis = ImageAnalysis.Builder()
                                .setTargetResolution(Size(1280, 960))
                                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                .build()
                            analysis.setAnalyzer(exec) { img ->
                                val now = System.currentTimeMillis()
                                // Frames within 300 ms of the last attempt are closed unread. For
                                // example, with last=800 a frame at 1000 is dropped and one at
                                // 1100 is decoded. Every path must close the image, because
                                // CameraX delivers no new frame to the analyzer until the current
                                // one is closed.
                                if (done || now - last < 300) { img.close(); return@setAnalyzer }
                                last = now
                                val res = runCatching { decodeProxy(img) }.getOrNull()
                                // Closed after decoding whether decoding succeeded or threw, since
                                // runCatching absorbs the failure.
                                img.close()
                                if (!res.isNullOrBlank() && !done) {
                                    done = true
                                    // The analyzer runs on exec, so the callback is posted to the
                                    // view's main thread.
                                    view.post { onResult(res) }
                                }
                            }
                            // Kept so the torch button can reach cameraControl. It stays null
                            // until a bind succeeds.
                            cam = provider.bindToLifecycle(
                                lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis,
                            )
                        }.onFailure {
                            if (tries++ < 3) view.postDelayed({ doBind() }, 600)
                            else tip = "相机启动失败：${it.message ?: "被其他应用占用，关掉相机后重试"}"
                        }
                    }
                    future.addListener({ doBind() }, ContextCompat.getMainExecutor(c))
                    view
                },
            )
        }

        Box(
            Modifier.align(Alignment.Center).size(250.dp).border(2.dp, Color(0xFF4C8BF5), RoundedCornerShape(16.dp)),
        )
        Text(tip, modifier = Modifier.align(Alignment.Center).offset(y = 170.dp), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Text("✕", modifier = Modifier.padding(18.dp).align(Alignment.TopStart).background(Color(0x66000000), RoundedCornerShape(20.dp)).padding(horizontal = 12.dp, vertical = 2.dp).clickableNoRipple { onBack() }, color = Color.White, fontSize = 26.sp)
        Text(
            if (torch) "🔦 关灯" else "🔦 补光",
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 60.dp).background(Color(0x66000000), RoundedCornerShape(20.dp)).padding(horizontal = 16.dp, vertical = 8.dp).clickableNoRipple {
                // State flips first, then the new value goes to the camera. If cam is still null,
                // only the label changes.
                torch = !torch; cam?.cameraControl?.enableTorch(torch)
            },
            color = Color.White, fontSize = 14.sp,
        )
    }
}

/**
 * indication = null removes the ripple. A fresh interaction source is made on each call.
 */
private fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier = this.clickable(
    interactionSource = MutableInteractionSource(),
    indication = null,
    onClick = onClick,
)

/** ImageProxy → NV21 → JPEG → Bitmap，按旋转角摆正后交给 ZXing 解码 */
private fun decodeProxy(image: ImageProxy): String? {
    val nv21 = yuv420ToNv21(image)
    val yuv = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
    val out = ByteArrayOutputStream()
    // The whole frame is compressed at quality 80. The JPEG step exists so BitmapFactory can
    // produce a Bitmap from NV21.
    yuv.compressToJpeg(Rect(0, 0, image.width, image.height), 80, out)
    val bmp: Bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size())
        ?: return null
    // rotationDegrees is the clockwise turn that makes the frame upright. For example, at 90 a
    // 1280×960 frame becomes a 960×1280 bitmap.
    val rot = image.imageInfo.rotationDegrees
    val rotated = if (rot != 0) {
        val m = Matrix().apply { postRotate(rot.toFloat()) }
        Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    } else bmp
    return decodeQrBitmap(rotated)
}

private fun yuv420ToNv21(image: ImageProxy): ByteArray {
    val w = image.width
    val h = image.height
    // Full-resolution luma plus quarter-resolution V and U. For 1280×960 that is 1,228,800 +
    // 614,400 = 1,843,200 bytes.
    val nv21 = ByteArray(w * h * 3 / 2)
    val y = image.planes[0]
    val u = image.planes[1]
    val v = image.planes[2]
    var idx = 0
    val yBuf = y.buffer
    for (row in 0 until h) {
        // Absolute get(index) reads without moving the buffer position. rowStride jumps to each
        // row's start, and pixelStride steps within the row, so row padding is skipped.
        var col = row * y.rowStride
        for (c in 0 until w) {
            nv21[idx++] = yBuf.get(col)
            col += y.pixelStride
        }
    }
    val vBuf = v.buffer
    val uBuf = u.buffer
    // NV21：色度按 V、U 交错排列
    for (i in 0 until h / 2) {
        var vc = i * v.rowStride
        var uc = i * u.rowStride
        for (j in 0 until w / 2) {
            nv21[idx++] = vBuf.get(vc)
            nv21[idx++] = uBuf.get(uc)
            vc += v.pixelStride
            uc += u.pixelStride
        }
    }
    return nv21
}

/**
 * Also usable on its own for any Bitmap. Returns null on any exception, including ZXing's
 * not-found error when no code is in the image.
 */
fun decodeQrBitmap(bmp: Bitmap): String? {
    return runCatching {
        val w = bmp.width; val h = bmp.height
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        // Converts the packed ARGB ints to luminance, which is all the binarizer uses.
        val source = RGBLuminanceSource(w, h, pixels)
        val binary = BinaryBitmap(HybridBinarizer(source))
        // Decoding is limited to these three formats, so CODE_128 and DATA_MATRIX codes are
        // accepted as results too, not only QR.
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128, BarcodeFormat.DATA_MATRIX))
        MultiFormatReader().decode(binary, hints).text
    }.getOrNull()
}
