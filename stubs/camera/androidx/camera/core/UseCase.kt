// Stand-in for CameraX (androidx.camera, not served on Maven Central): the base of Preview and ImageAnalysis.
package androidx.camera.core

abstract class UseCase
