/*
 * Mutable camera session shared, through one module-level instance, by the component, the surface
 * callback and the photo helpers.
 */
package uts.sdk.modules.eduCameraCapture

import android.content.Context
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView

open class CameraState {
	open var camera: Camera? = null
	open var holder: SurfaceHolder? = null
	open var surfaceView: SurfaceView? = null
	open var context: Context? = null

	open var previewWidth: Int = 0
	open var previewHeight: Int = 0

	/**
	 * Crop bounds are fractions of the visible preview; all zeros means no crop.
	 */
	open var cropLeft: Number = 0
	open var cropTop: Number = 0
	open var cropRight: Number = 0
	open var cropBottom: Number = 0

	open var jpegRotation: Int = 0
}
