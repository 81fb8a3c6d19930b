/*
 * The capture's small decisions that need no state of their own: whether recording may start,
 * the permissions it uses, the camera and session configuration, the intrinsics written beside
 * the scan, and how many minutes of scanning the free storage allows.
 */
package cubi.casa.cubicapture

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.core.content.ContextCompat
import com.google.ar.core.CameraConfig
import com.google.ar.core.Config
import com.google.ar.core.Session
import org.json.JSONObject
import java.io.File
import kotlin.math.abs

/** The image size that the capture prefers, the one closest to it is chosen. */
private const val PREFERRED_IMAGE_PIXELS = 640 * 480
/** Storage one recorded frame needs until its scan is saved and zipped: video, data and zip copy. */
private const val BYTES_PER_FRAME = 50_000L
/** Frames are at least 95 ms apart, so a minute holds about 600 of them. */
private const val FRAMES_PER_MINUTE = 600

fun canStartRecording(scanFolderName: String, portraitGuidanceDismissed: Boolean?, statusUpdate: StatusUpdate?,
                      sessionInitialized: Boolean?): Boolean {
    if (scanFolderName.isEmpty()) {
        statusUpdate?.sendStatusUpdate(StatusCode.SCAN_FOLDER_NAME_EMPTY)
        return false
    }
    return portraitGuidanceDismissed == true && sessionInitialized == true
}

fun locationPermissionGranted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

fun microphonePermissionGranted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

fun getCameraConfig(session: Session): CameraConfig =
    session.supportedCameraConfigs.minByOrNull { abs(it.imageSize.width * it.imageSize.height - PREFERRED_IMAGE_PIXELS) }!!

fun getSessionConfig(session: Session, autoFocus: Boolean): Config =
    Config(session).setFocusMode(if (autoFocus) Config.FocusMode.AUTO else Config.FocusMode.FIXED)

/**
 * Null when no image was recorded. The depth block takes the depth camera's own calibration
 * where the device reports one, else the colour intrinsics scaled to the depth size.
 */
fun getCameraIntrinsics(hasDepthFrames: Boolean, context: Context, rgbWidth: Int, rgbHeight: Int, depthWidth: Int,
                        depthHeight: Int, focalLength: FloatArray, principalPoint: FloatArray): JSONObject? {
    if (focalLength.size < 2 || principalPoint.size < 2) {
        return null
    }
    val intrinsics = JSONObject().put("rgb", intrinsicsJson(rgbWidth, rgbHeight, focalLength[0], focalLength[1],
        principalPoint[0], principalPoint[1]))
    if (hasDepthFrames) {
        val calibration = getDepthCameraId(context)?.let {
            (context.getSystemService(Context.CAMERA_SERVICE) as CameraManager).getCameraCharacteristics(it)
                .get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION)
        }
        val scale = depthWidth.toFloat() / rgbWidth
        intrinsics.put("depth", if (calibration != null) {
            intrinsicsJson(depthWidth, depthHeight, calibration[0], calibration[1], calibration[2], calibration[3])
        } else {
            intrinsicsJson(depthWidth, depthHeight, focalLength[0] * scale, focalLength[1] * scale,
                principalPoint[0] * scale, principalPoint[1] * scale)
        })
    }
    return intrinsics
}

private fun intrinsicsJson(width: Int, height: Int, fx: Float, fy: Float, cx: Float, cy: Float): JSONObject =
    JSONObject().put("width", width).put("height", height).put("fx", fx.toDouble()).put("fy", fy.toDouble())
        .put("cx", cx.toDouble()).put("cy", cy.toDouble())

/** Minutes left for scanning, after the space that the frames recorded so far will need. */
fun getScanMinutes(folder: File, frames: Int): Int {
    val bytesLeft = folder.usableSpace - frames * BYTES_PER_FRAME
    return (bytesLeft / (BYTES_PER_FRAME * FRAMES_PER_MINUTE)).coerceAtLeast(0).toInt()
}
