// Stand-in for CameraX (androidx.camera, not served on Maven Central): the process-wide camera
// provider. Binding starts the frame feed of each ImageAnalysis (see FrameSource); unbinding stops it.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    @Synchronized
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        // The lifecycle owner and camera selector are ignored, and analysis feeds start at once,
        // whereas CameraX runs use cases only while the lifecycle is started.
        for (uc in useCases) if (uc !in bound) { bound += uc; (uc as? ImageAnalysis)?.start() }
        val control = CameraControl()
        return object : Camera { override val cameraControl = control }
    }

    @Synchronized
    fun unbindAll() {
        for (uc in bound) (uc as? ImageAnalysis)?.stop()
        bound.clear()
    }

    companion object {
        private val instance = ProcessCameraProvider()
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { it.set(instance); "ProcessCameraProvider" }
    }
}
