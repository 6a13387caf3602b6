/*
 * Checks EduCameraCaptureComponent under Robolectric by recording every event it emits into events
 * and by reading the module-level cameraState it shares with the module's functions. Each test
 * starts with reset. Tests then set camera parameters with params, open the camera with mount and
 * drive the component's script methods. Helpers such as camera() and photo() only work after a
 * camera has opened or a photo event has arrived. FailingStartCamera replaces the Camera shadow so
 * that starting a preview can be made to throw.
 */
package uts.sdk.modules.eduCameraCapture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.hardware.Camera
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSurfaceView
import java.io.ByteArrayOutputStream
import java.io.File

// A camera whose preview fails to start while `failing` is set, as a device's can.
@Implements(Camera::class)
class FailingStartCamera : ShadowCamera() {
    /**
     * Kept in the companion because Robolectric makes a new shadow for each Camera; failed holds
     * the last shadow that threw, so a test can check that the module released that camera.
     */
    companion object {
        var failing = false
        var failed: FailingStartCamera? = null
    }

    @Implementation
    override fun startPreview() {
        if (failing) {
            failed = this
            throw RuntimeException("startPreview failed")
        }
        super.startPreview()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [FailingStartCamera::class])
class EduCameraCaptureComponentTest {
    /**
     * Each detail is cast to Map, so an event whose detail is not a Map fails the test at the
     * moment it is emitted.
     */
    private val events = mutableListOf<Pair<String, Map<*, *>>>()
    /**
     * JUnit builds a fresh component for each test, but cameraState is shared module state, which
     * is why reset clears it by hand.
     */
    private val component = EduCameraCaptureComponent(
        UniSDKInstance(RuntimeEnvironment.getApplication()) { type, detail -> events.add(type to detail as Map<*, *>) },
        AbsVContainer<Any?>(), AbsComponentData<Any?>())
    private lateinit var holder: ShadowSurfaceView.FakeSurfaceHolder

    companion object {
        /**
         * Lives in the companion so that the parameters first seen on camera 0 survive across test
         * instances and can be put back before every later test.
         */
        private var defaults: String? = null
    }

    // Robolectric keeps camera 0's parameters and the module keeps one CameraState: both start clean.
    @Before
    fun reset() {
        val camera = Camera.open(0)
        defaults = defaults ?: camera.parameters.flatten()
        // This works only if later opens of camera 0 read this same Parameters object, which
        // params also relies on.
        camera.parameters.unflatten(defaults)
        camera.release()
        // Closes any camera a previous test left open. The zeroed preview size is what makes
        // getPreviewAspect return 0 before mount.
        closePreview()
        cameraState.holder = null
        cameraState.previewWidth = 0
        cameraState.previewHeight = 0
        component.setCropArea(0, 0, 0, 0)
        FailingStartCamera.failing = false
    }

    /**
     * Must run before the camera opens, because the preview size, picture size and focus modes are
     * read when it opens.
     */
    private fun params(vararg pairs: Pair<String, String>) {
        val parameters = Camera.open(0).parameters
        pairs.forEach { parameters.set(it.first, it.second) }
    }

    private fun mount() {
        // Firing surfaceCreated on every callback is what opens the camera; cameraState.camera
        // stays null until then.
        holder = shadowOf(component.NVLoad()).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
    }

    /**
     * Throws if no camera is open, so call it only after mount or startPreview.
     */
    private fun camera() = shadowOf(cameraState.camera!!)

    /**
     * Makes a blank JPEG of the given size. Real encoding and decoding depend on the NATIVE
     * graphics mode set on the class.
     */
    private fun jpeg(width: Int, height: Int): ByteArray {
        val stream = ByteArrayOutputStream()
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream)
        return stream.toByteArray()
    }

    private fun size(bytes: ByteArray) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { it.width to it.height }

    private fun photo() = File((events.last { it.first == "photo" }.second["path"] as String).removePrefix("file://"))

    @Test
    fun mountOpensBackCameraAndEmitsReady() {
        mount()
        assertEquals(listOf("ready" to mapOf("aspect" to 640f / 480)), events)
        assertEquals(90, camera().displayOrientation)
        assertTrue(camera().isPreviewing)
        assertEquals(95, cameraState.camera!!.parameters.jpegQuality)
        component.unmounted()
        // After unmount, a new surfaceCreated reopens the camera. With the start failing, the
        // module must emit the error and release that camera.
        FailingStartCamera.failing = true
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        assertEquals("error" to mapOf("message" to "相机启动失败"), events.last())
        assertTrue(FailingStartCamera.failed!!.isReleased)
    }

    @Test
    fun takePhotoEmitsErrorOrSavedPath() {
        component.takePhoto()
        assertEquals("error" to mapOf("message" to "相机未就绪"), events.single())
        mount()
        // The assertions follow straight after the call, so the shadow camera delivers the picture
        // before takePhoto returns.
        component.takePhoto()
        val file = photo()
        assertTrue(file.exists())
        assertEquals(File(RuntimeEnvironment.getApplication().externalCacheDir, "edu-camera"), file.parentFile)
        assertTrue(camera().isPreviewing)
        // A file where the folder should be makes saving fail.
        file.parentFile!!.deleteRecursively()
        file.parentFile!!.writeText("")
        component.takePhoto()
        assertEquals("error" to mapOf("message" to "照片保存失败"), events.last())
    }

    @Test
    fun photoIsRotatedAndCroppedWithinVisiblePreview() {
        params("preview-size-values" to "1280x720")
        mount()
        // 800x600 turns to 600x800; at the preview's 16:9 the visible part is 450x800.
        component.setCropArea(0.1, 0.2, 0.9, 0.8)
        // Feeds JpegCallback directly to control the input size. The crop keeps 0.9−0.1 of 450,
        // which is 360, and 0.8−0.2 of 800, which is 480.
        JpegCallback(component).onPictureTaken(jpeg(800, 600), cameraState.camera!!)
        assertEquals(360 to 480, size(photo().readBytes()))
        component.setCropArea(0, 0, 0, 0)
        JpegCallback(component).onPictureTaken(jpeg(800, 600), cameraState.camera!!)
        assertEquals(600 to 800, size(photo().readBytes()))
    }

    @Test
    fun previewAspectIsZeroUntilSizeKnown() {
        assertEquals(0, component.getPreviewAspect())
        mount()
        assertEquals(640f / 480, component.getPreviewAspect())
    }

    @Test
    fun focusMapsTapToSensorArea() {
        params("focus-mode-values" to "auto,continuous-picture")
        component.focus(270, 480, 720, 1280)
        mount()
        assertEquals("continuous-picture", cameraState.camera!!.parameters.focusMode)
        // A negative x and a zero view height are both ignored: no autofocus is requested and no
        // areas are set.
        component.focus(-1, 480, 720, 1280)
        component.focus(270, 480, 720, 0)
        assertFalse(camera().hasRequestedAutoFocus())
        assertNull(cameraState.camera!!.parameters.focusAreas)
        // 270/720 and 480/1280 are both 0.375 of the view, −250 on the −1000..1000 scale. The
        // asserted 400-wide square is centered on (−250, 250).
        component.focus(270, 480, 720, 1280)
        val parameters = cameraState.camera!!.parameters
        assertEquals(Rect(-450, 50, -50, 450), parameters.focusAreas.single().rect)
        assertEquals(Rect(-450, 50, -50, 450), parameters.meteringAreas.single().rect)
        assertEquals("auto", parameters.focusMode)
        assertTrue(camera().hasRequestedAutoFocus())
        // A tap at the corner keeps the whole area inside -1000..1000.
        component.focus(720, 1280, 720, 1280)
        assertEquals(Rect(600, -1000, 1000, -600), cameraState.camera!!.parameters.focusAreas.single().rect)
    }

    @Test
    fun stopAndStartPreview() {
        mount()
        val first = cameraState.camera!!
        component.stopPreview()
        assertTrue(shadowOf(first).isReleased)
        assertNull(cameraState.camera)
        // A second stop with no camera open must not throw.
        component.stopPreview()
        component.startPreview()
        assertNotSame(first, cameraState.camera)
        assertTrue(camera().isPreviewing)
        // Without a surface, startPreview opens nothing.
        holder.callbacks.forEach { it.surfaceDestroyed(holder) }
        component.startPreview()
        assertNull(cameraState.camera)
    }

    @Test
    fun unmountReleasesAndSurfaceChangeReopens() {
        mount()
        val first = cameraState.camera!!
        component.unmounted()
        assertTrue(shadowOf(first).isReleased)
        holder.emitSurfaceChanged(0, 720, 1280)
        val second = cameraState.camera!!
        // A repeated surface change keeps the open camera instead of reopening it.
        holder.emitSurfaceChanged(0, 720, 1280)
        assertSame(second, cameraState.camera)
        component.NVUnloaded()
        assertTrue(shadowOf(second).isReleased)
        assertNull(cameraState.camera)
    }

    @Test
    fun previewSizeRules() {
        params("preview-size-values" to "1600x1200,1280x720,960x540")
        mount()
        assertEquals(1280 to 720, cameraState.previewWidth to cameraState.previewHeight)
        // Releasing first makes startPreview open the camera again and read the new size list.
        component.unmounted()
        params("preview-size-values" to "2560x1440,1800x1800,1600x1200,800x600")
        component.startPreview()
        assertEquals(1600 to 1200, cameraState.previewWidth to cameraState.previewHeight)
    }

    @Test
    fun pictureSizeRules() {
        // Each call unmounts, sets the sizes and restarts, so the picture size is chosen afresh
        // against a fixed 1280x720 preview.
        fun picture(sizes: String): Pair<Int, Int> {
            component.unmounted()
            params("preview-size-values" to "1280x720", "picture-size-values" to sizes)
            component.startPreview()
            val size = cameraState.camera!!.parameters.pictureSize
            return size.width to size.height
        }
        mount()
        assertEquals(3840 to 2160, picture("6000x4500,3840x2160,4000x3000"))
        assertEquals(4608 to 3456, picture("3840x2160,4608x3456"))
        assertEquals(1600 to 1200, picture("1600x1200,800x600"))
    }

    @Test
    fun processJpegRules() {
        // Set by hand because no mount has given the module a context.
        cameraState.context = RuntimeEnvironment.getApplication()
        val data = jpeg(8, 6)
        cameraState.jpegRotation = 0
        // With no rotation, the input array is returned as is.
        assertSame(data, processJpeg(data))
        cameraState.jpegRotation = 90
        val garbage = byteArrayOf(1, 2, 3)
        // Undecodable bytes make processJpeg return null, yet saveJpeg still writes them
        // unchanged.
        assertNull(processJpeg(garbage))
        assertArrayEquals(garbage, File(saveJpeg(garbage)!!.removePrefix("file://")).readBytes())
        // 4000x2002 rotated becomes 2002x4000, and the result is half of that in each side.
        assertEquals(1001 to 2000, size(processJpeg(jpeg(4000, 2002))!!))
    }
}
