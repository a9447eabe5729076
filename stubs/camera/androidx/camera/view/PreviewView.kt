// Stand-in for CameraX (androidx.camera, not served on Maven Central): the preview view. It shows
// nothing; it is the View the scan screen places and the surface provider it hands to Preview.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ScaleType { FILL_START, FILL_CENTER, FILL_END, FIT_START, FIT_CENTER, FIT_END }
    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

    var scaleType = ScaleType.FILL_CENTER
    var implementationMode = ImplementationMode.PERFORMANCE
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
