/*
 * Example page: does the uni-app host's part under Robolectric. It makes an instance with the
 * application's context, creates the component on it, prints every event, mounts the component and
 * calls its script methods in the order a page would. Run: mvn -B test -Dtest=ExamplePage
 */
package example

import android.view.SurfaceView
import org.robolectric.RuntimeEnvironment
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurfaceView
import uts.sdk.modules.eduCameraCapture.EduCameraCaptureComponent

@RunWith(RobolectricTestRunner::class)
class ExamplePage {
    @Test
    fun run() {
        val instance = UniSDKInstance(RuntimeEnvironment.getApplication()) { type, detail ->
            println("event $type $detail")
        }
        val component = EduCameraCaptureComponent(instance, AbsVContainer<Any?>(), AbsComponentData<Any?>())
        component.takePhoto()

        val view: SurfaceView = component.NVLoad()
        // Android's window system tells the holder's callbacks that the surface exists.
        val holder = Shadow.extract<ShadowSurfaceView>(view).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }

        println("preview aspect ${component.getPreviewAspect()}")
        component.setCropArea(0.1, 0.2, 0.9, 0.8)
        component.focus(270, 480, 720, 1280)
        component.takePhoto()
        component.stopPreview()
        component.startPreview()
        component.unmounted()
    }
}
