/*
 * Receives JPEG bytes from a legacy Camera capture, saves them, restarts preview and emits a photo
 * event with the path or an error event.
 */
package uts.sdk.modules.eduCameraCapture

import android.hardware.Camera
import android.view.SurfaceView

import io.dcloud.uts.Map
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.console

@Suppress("DEPRECATION")
class JpegCallback(
    private val comp: UTSComponent<SurfaceView>,
) : Camera.PictureCallback {
    override fun onPictureTaken(data: ByteArray, camera: Camera) {
        val path = saveJpeg(data)
        // 拍摄完成后恢复预览
        try {
            // Preview stops after a capture; a restart failure is only logged so an event still
            // fires.
            camera.startPreview()
        } catch (e: Throwable) {
            console.log("[edu-camera-capture] resume preview failed")
        }
        if (path == null) {
            val evt = Map<String, Any>()
            evt.set("message", "照片保存失败")
            comp.`$emit`("error", evt)
        } else {
            val evt = Map<String, Any>()
            evt.set("path", path)
            comp.`$emit`("photo", evt)
        }
    }
}
