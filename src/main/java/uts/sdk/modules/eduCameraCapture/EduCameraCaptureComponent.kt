/*
 * Exposes a back-camera preview to script. Loading creates a SurfaceView whose holder callback
 * opens the camera, and the script methods read or change the shared session. Capture and focus
 * act on whatever camera the shared state holds when they are called, so before the surface exists
 * they return early or emit "error". Unloading and unmounting both close the camera, and a
 * repeated close does nothing.
 */
package uts.sdk.modules.eduCameraCapture

import android.graphics.Rect
import android.hardware.Camera
import android.view.SurfaceView

import com.taobao.weex.annotation.JSMethod

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.compareTo
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.times
import io.dcloud.uts.unaryMinus

open class EduCameraCaptureComponent(instance: UniSDKInstance, parent: AbsVContainer<out Any?>, data: AbsComponentData<out Any?>):UTSComponent<SurfaceView>(instance, parent, data) {
	override fun NVLoad(): SurfaceView {
		// Context and view are stored first because saveJpeg reads the context and the callback
		// may open the camera once the surface exists.
		val context = this.`$androidContext`!!
		cameraState.context = context
		val surfaceView = SurfaceView(context)
		cameraState.surfaceView = surfaceView
		surfaceView.getHolder()!!.addCallback(HolderCallback(this))
		return surfaceView
	}
	override fun NVUnloaded() {
		closePreview()
	}
	override fun unmounted() {
		closePreview()
	}
	@JSMethod(uiThread = false)
	open fun takePhoto() {
		val camera = cameraState.camera
		// With no open camera, script receives an "error" event instead of a capture.
		if (camera == null) {
			val evt = Map<String, Any>()
			evt.set("message", "相机未就绪")
			this.`$emit`("error", evt)
			return
		}
		try {
			camera.takePicture(null, null, JpegCallback(this))
		}
		catch (e: Throwable) {
			val evt = Map<String, Any>()
			evt.set("message", "拍照失败")
			this.`$emit`("error", evt)
		}
	}
	@JSMethod(uiThread = false)
	open fun startPreview() {
		openPreview()
	}
	@JSMethod(uiThread = false)
	open fun setCropArea(left: Number, top: Number, right: Number, bottom: Number) {
		cameraState.cropLeft = left
		cameraState.cropTop = top
		cameraState.cropRight = right
		cameraState.cropBottom = bottom
	}
	@JSMethod(uiThread = false)
	open fun getPreviewAspect(): Number {
		// Returns preview width over height in sensor orientation, so 1920×1080 gives about 1.778;
		// returns 0 until a preview size is known.
		if (cameraState.previewWidth > 0 && cameraState.previewHeight > 0) {
			return cameraState.previewWidth.toFloat() / cameraState.previewHeight
		}
		return 0
	}
	@JSMethod(uiThread = false)
	open fun focus(x: Number, y: Number, w: Number, h: Number) {
		val camera = cameraState.camera
		if (camera == null) {
			return
		}
		if (x < 0 || y < 0) {
			return
		}
		if (w <= 0 || h <= 0) {
			return
		}
		try {
			val parameters = camera.getParameters()!!
			// 视图坐标映射到旋转 90° 的传感器坐标系 (-1000..1000)
			val nx = (x / w) * 2 - 1
			val ny = (y / h) * 2 - 1
			val centerX = (ny * 1000).toDouble().coerceIn(-800.0, 800.0)
			val centerY = (-nx * 1000).toDouble().coerceIn(-800.0, 800.0)
			val half = 200
			val maxAreas = parameters.getMaxNumFocusAreas()
			if (maxAreas > 0) {
				val rect = Rect(
					Math.round(centerX - half).toInt(),
					Math.round(centerY - half).toInt(),
					Math.round(centerX + half).toInt(),
					Math.round(centerY + half).toInt()
				)
				val area = Camera.Area(rect, 1000)
				val areas = mutableListOf<Camera.Area>()
				areas.add(area)
				parameters.setFocusAreas(areas)
				parameters.setMeteringAreas(areas)
			}
			val supportedModes = parameters.getSupportedFocusModes()
			if (supportedModes != null && supportedModes.contains("auto")) {
				parameters.setFocusMode("auto")
			}
			camera.setParameters(parameters)
			console.log("[edu-camera-capture] focus tap", x, y, "sensor", Math.round(centerX), Math.round(centerY), "maxAreas", maxAreas, "mode", parameters.getFocusMode())
			camera.autoFocus(FocusCallback())
		}
		catch (e: Throwable) {
			console.log("[edu-camera-capture] focus failed")
		}
	}
	@JSMethod(uiThread = false)
	open fun stopPreview() {
		closePreview()
	}
}
