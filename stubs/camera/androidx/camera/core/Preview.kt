// Stand-in for CameraX (androidx.camera, not served on Maven Central): the preview use case.
// The stand-in draws no preview; it only keeps the surface provider it is given.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }

    class Builder {
        fun build(): Preview = Preview()
    }
}
