/*
 * Owns the single camera session and its lifecycle, plus post-processing of captured photos.
 * openPreview needs a holder in the shared state; it opens the back camera once, picks preview and
 * picture sizes, and starts the preview, while closePreview releases the camera. saveJpeg rotates
 * and crops a capture through processJpeg, then writes it to the app cache.
 */
package uts.sdk.modules.eduCameraCapture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera

import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.times

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

val cameraState = CameraState()

@Synchronized
fun closePreview() {
	val camera = cameraState.camera
	if (camera == null) {
		return
	}
	// State is cleared before release, so a second call returns early and openPreview can open a
	// fresh camera even if release throws.
	cameraState.camera = null
	try {
		camera.stopPreview()
		camera.release()
	}
	catch (e: Throwable) {
		console.log("[edu-camera-capture] release camera failed")
	}
}

@Synchronized
fun openPreview(): Boolean {
	if (cameraState.camera != null) {
		return true
	}
	val holder = cameraState.holder
	if (holder == null) {
		return false
	}
	var camera: Camera? = null
	try {
		camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK)!!
		camera.setDisplayOrientation(90)
		// processJpeg rotates each capture by this value, matching the 90-degree display rotation
		// set above.
		cameraState.jpegRotation = 90
		try {
			val parameters = camera.getParameters()!!
			val previewSizes = parameters.getSupportedPreviewSizes()
			var bestWidth = 0
			var bestHeight = 0
			var bestPreviewArea = 0
			var fallbackWidth = 0
			var fallbackHeight = 0
			var fallbackArea = 0
			if (previewSizes != null) {
				var i = 0
				// Only sizes at most 1920 wide with a width/height ratio between 1.25 and 1.85 are
				// considered. The largest one at 1.7 or above wins; otherwise the largest in the
				// band wins. For example, 1280×720 beats the larger 1600×1200.
				while(i < previewSizes.size){
					val size = previewSizes[i]!!
					if (size.width > 1920) {
						i++
						continue
					}
					val ratio = size.width.toFloat() / size.height
					if (ratio < 1.25 || ratio > 1.85) {
						i++
						continue
					}
					val area = size.width * size.height
					if (ratio >= 1.7 && area > bestPreviewArea) {
						bestPreviewArea = area
						bestWidth = size.width
						bestHeight = size.height
					}
					if (area > fallbackArea) {
						fallbackArea = area
						fallbackWidth = size.width
						fallbackHeight = size.height
					}
					i++
				}
			}
			if (bestWidth <= 0) {
				bestWidth = fallbackWidth
				bestHeight = fallbackHeight
			}
			// When no size qualifies, the driver's default preview size stays, and the shared size
			// is filled only after the preview starts.
			if (bestWidth > 0 && bestHeight > 0) {
				parameters.setPreviewSize(bestWidth, bestHeight)
				cameraState.previewWidth = bestWidth
				cameraState.previewHeight = bestHeight
			}
			val pictureSizes = parameters.getSupportedPictureSizes()
			if (pictureSizes != null) {
				var targetWidth = 0
				var targetHeight = 0
				var bestArea = 0
				var globalWidth = 0
				var globalHeight = 0
				var globalArea = 0
				var i = 0
				// Tracks the largest picture at most 4608 wide, and the largest whose aspect
				// exactly equals the chosen preview's. Aspects are compared by cross-multiplying,
				// which avoids float rounding.
				while(i < pictureSizes.size){
					val size = pictureSizes[i]!!
					if (size.width > 4608) {
						i++
						continue
					}
					val area = size.width * size.height
					if (area > globalArea) {
						globalArea = area
						globalWidth = size.width
						globalHeight = size.height
					}
					if (bestWidth > 0 && bestHeight > 0) {
						if (size.width * bestHeight == size.height * bestWidth) {
							if (area > bestArea) {
								bestArea = area
								targetWidth = size.width
								targetHeight = size.height
							}
						}
					}
					i++
				}
				// The matching size gives way to the overall largest when nothing matched or when
				// it has under 60% of that area. For example, 3840×2160 (8.3M) against 4000×3000
				// (12M) is kept, since 83 ≥ 72.
				if (targetWidth == 0 || bestArea * 10 < globalArea * 6) {
					targetWidth = globalWidth
					targetHeight = globalHeight
				}
				if (targetWidth > 0 && targetHeight > 0) {
					parameters.setPictureSize(targetWidth, targetHeight)
				}
			}
			val focusModes = parameters.getSupportedFocusModes()
			if (focusModes != null) {
				if (focusModes.contains("continuous-picture")) {
					parameters.setFocusMode("continuous-picture")
				} else if (focusModes.contains("continuous-video")) {
					parameters.setFocusMode("continuous-video")
				} else if (focusModes.contains("auto")) {
					parameters.setFocusMode("auto")
				}
			}
			parameters.setJpegQuality(95)
			camera.setParameters(parameters)
		}
		catch (eCfg: Throwable) {
			console.log("[edu-camera-capture] apply camera params failed")
		}
		camera.setPreviewDisplay(holder)
		camera.startPreview()
		try {
			// The size is read back after starting so the shared size holds the applied value; if
			// reading fails, the earlier chosen values remain.
			val previewParams = camera.getParameters()!!
			val previewSize = previewParams.getPreviewSize()!!
			cameraState.previewWidth = previewSize.width
			cameraState.previewHeight = previewSize.height
			console.log("[edu-camera-capture] preview applied", previewSize.width, previewSize.height, "rotation", cameraState.jpegRotation)
		}
		catch (eSize: Throwable) {
			console.log("[edu-camera-capture] read preview size failed")
		}
		cameraState.camera = camera
		return true
	}
	catch (e: Throwable) {
		camera?.release()
		cameraState.camera = null
		console.log("[edu-camera-capture] open camera failed")
		return false
	}
}

fun processJpeg(data: ByteArray): ByteArray? {
	val rotation = cameraState.jpegRotation
	// Crop is active only when the box has positive width and height, so the default all-zero box
	// means no crop.
	val hasCrop = (cameraState.cropRight > cameraState.cropLeft) && (cameraState.cropBottom > cameraState.cropTop)
	if (rotation == 0 && !hasCrop) {
		return data
	}
	try {
		val options = BitmapFactory.Options()
		options.inJustDecodeBounds = true
		BitmapFactory.decodeByteArray(data, 0, data.size, options)
		val rawWidth = options.outWidth
		val rawHeight = options.outHeight
		if (rawWidth <= 0 || rawHeight <= 0) {
			return null
		}
		// Images above 8 million pixels are decoded at half width and half height, so 4000×3000
		// becomes 2000×1500.
		val sampleSize = if (rawWidth * rawHeight > 8000000) 2 else 1
		val decodeOptions = BitmapFactory.Options()
		decodeOptions.inSampleSize = sampleSize
		var bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, decodeOptions)
		if (bitmap == null) {
			return null
		}
		if (rotation != 0) {
			val matrix = Matrix()
			matrix.postRotate(rotation.toFloat())
			val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
			bitmap.recycle()
			bitmap = rotated
		}
		var output = bitmap
		var hasOutputBitmap = false
		if (hasCrop) {
			val width = bitmap.width
			val height = bitmap.height
			// If no preview size is known, both fields are 0, the ratio is NaN and cropping is
			// skipped.
			val previewAspect = cameraState.previewWidth.toFloat() / cameraState.previewHeight
			if (previewAspect > 0) {
				var renderedWidth = 0f
				var renderedHeight = 0f
				// 在 jpeg 中按预览宽高比居中取出可见区域,再把归一化的裁剪框映射到该区域
				if (height.toFloat() / width > previewAspect) {
					renderedWidth = width.toFloat()
					renderedHeight = previewAspect * width
				} else {
					renderedWidth = height / previewAspect
					renderedHeight = height.toFloat()
				}
				var startX = (width - renderedWidth) / 2 + cameraState.cropLeft * renderedWidth
				var startY = (height - renderedHeight) / 2 + cameraState.cropTop * renderedHeight
				var cropWidth = (cameraState.cropRight - cameraState.cropLeft) * renderedWidth
				var cropHeight = (cameraState.cropBottom - cameraState.cropTop) * renderedHeight
				// Clamping keeps the rectangle inside the bitmap, because Bitmap.createBitmap
				// throws for a region that extends past it.
				if (startX < 0) {
					startX = 0
				}
				if (startY < 0) {
					startY = 0
				}
				if (startX + cropWidth > width) {
					cropWidth = width - startX
				}
				if (startY + cropHeight > height) {
					cropHeight = height - startY
				}
				if (cropWidth > 1 && cropHeight > 1) {
					val cropped = Bitmap.createBitmap(bitmap, startX.toInt(), startY.toInt(), cropWidth.toInt(), cropHeight.toInt())
					output = cropped
					hasOutputBitmap = true
				}
			}
		}
		val stream = ByteArrayOutputStream()
		output.compress(Bitmap.CompressFormat.JPEG, 95, stream)
		val result = stream.toByteArray()
		stream.close()
		if (hasOutputBitmap) {
			output.recycle()
		}
		bitmap.recycle()
		return result
	}
	catch (e: Throwable) {
		console.log("[edu-camera-capture] process jpeg failed")
		return null
	}
}

fun saveJpeg(data: ByteArray): String? {
	val context = cameraState.context
	if (context == null) {
		return null
	}
	try {
		val externalDir = context.getExternalCacheDir()
		val cacheDir = if (externalDir != null) {
			externalDir
		} else {
			context.getCacheDir()
		}
		if (cacheDir == null) {
			return null
		}
		val dir = File(cacheDir, "edu-camera")
		if (!dir.exists()) {
			dir.mkdirs()
		}
		val file = File(dir, "IMG_" + System.currentTimeMillis() + ".jpg")
		// When processJpeg returns null because the decode failed, the capture bytes are written
		// exactly as received.
		val output = processJpeg(data) ?: data
		val stream = FileOutputStream(file)
		stream.write(output)
		stream.flush()
		stream.close()
		return "file://" + file.getAbsolutePath()
	}
	catch (e: Throwable) {
		console.log("[edu-camera-capture] save photo failed")
		return null
	}
}
