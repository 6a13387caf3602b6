/*
 * Ties the camera to the surface lifecycle. Creation stores the holder and opens the camera, then
 * emits "ready" with the preview aspect or emits "error". A surface change reopens the camera only
 * if it is closed, and destruction releases it.
 */
package uts.sdk.modules.eduCameraCapture

import android.view.SurfaceHolder
import android.view.SurfaceView

import io.dcloud.uts.Map
import io.dcloud.uts.component.UTSComponent

open class HolderCallback(private val comp: UTSComponent<SurfaceView>): SurfaceHolder.Callback {
	override fun surfaceCreated(holder: SurfaceHolder) {
		cameraState.holder = holder
		val ok = openPreview()
		if (ok) {
			val evt = Map<String, Any>()
			if (cameraState.previewWidth > 0 && cameraState.previewHeight > 0) {
				evt.set("aspect", cameraState.previewWidth.toFloat() / cameraState.previewHeight)
			}
			this.comp.`$emit`("ready", evt)
		} else {
			val evt = Map<String, Any>()
			evt.set("message", "相机启动失败")
			this.comp.`$emit`("error", evt)
		}
	}
	override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
		cameraState.holder = holder
		openPreview()
	}
	override fun surfaceDestroyed(holder: SurfaceHolder) {
		// Clearing the holder first makes later openPreview calls fail until a new surface is
		// created.
		cameraState.holder = null
		closePreview()
	}
}
