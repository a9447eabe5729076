// Stand-in for CameraX (androidx.camera, not served on Maven Central): a bound camera and its torch.
// The stand-in has no flash; the torch is a state that enableTorch sets.
package androidx.camera.core

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture

interface Camera {
    val cameraControl: CameraControl
}

class CameraControl internal constructor() {
    @Volatile var torchOn = false
        private set

    fun enableTorch(torch: Boolean): ListenableFuture<Void?> {
        torchOn = torch
        return CallbackToFutureAdapter.getFuture { it.set(null); "enableTorch" }
    }
}
