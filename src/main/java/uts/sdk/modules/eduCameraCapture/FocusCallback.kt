/*
 * Receives the outcome of a tap-to-focus request and logs it.
 */
package uts.sdk.modules.eduCameraCapture

import android.hardware.Camera

import io.dcloud.uts.console

@Suppress("DEPRECATION")
class FocusCallback : Camera.AutoFocusCallback {
    override fun onAutoFocus(success: Boolean, camera: Camera) {
        console.log("[edu-camera-capture] auto focus", if (success) "succeeded" else "failed")
    }
}
