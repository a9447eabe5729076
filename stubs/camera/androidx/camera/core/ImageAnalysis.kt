// Stand-in for CameraX (androidx.camera, not served on Maven Central): the analysis use case.
// While bound (ProcessCameraProvider.bindToLifecycle) it hands its analyzer frames made from the
// image file named by the system property "chat.camera.image" (see FrameSource), one at a time: with
// STRATEGY_KEEP_ONLY_LATEST the next frame comes only after the analyzer closed the previous one.
package androidx.camera.core

import android.util.Size
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ImageAnalysis private constructor(val targetResolution: Size?, val backpressureStrategy: Int) : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile private var executor: Executor? = null
    @Volatile private var analyzer: Analyzer? = null
    @Volatile private var feeder: Thread? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Starts the frame feed (called when the camera binds this use case). */
    internal fun start() {
        if (feeder != null) return
        // The thread is the feeder before it starts: its loop runs while it is.
        Thread({
            while (feeder === Thread.currentThread()) {
                val frame = FrameSource.next()
                val ex = executor
                val an = analyzer
                if (frame != null && ex != null && an != null) {
                    val closed = CountDownLatch(1)
                    ex.execute { an.analyze(frame.proxy { closed.countDown() }) }
                    // Waits for close(); a frame never closed still lets the feed go on after 2 s.
                    closed.await(2, TimeUnit.SECONDS)
                }
                Thread.sleep(FRAME_INTERVAL_MS)
            }
        }, "camera-standin-analysis").apply { isDaemon = true; feeder = this; start() }
    }

    /** Stops the frame feed (unbind). */
    internal fun stop() { feeder = null }

    class Builder {
        private var resolution: Size? = null
        private var strategy = STRATEGY_KEEP_ONLY_LATEST
        fun setTargetResolution(size: Size): Builder = apply { resolution = size }
        fun setBackpressureStrategy(strategy: Int): Builder = apply { this.strategy = strategy }
        fun build(): ImageAnalysis = ImageAnalysis(resolution, strategy)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        private const val FRAME_INTERVAL_MS = 50L
    }
}
