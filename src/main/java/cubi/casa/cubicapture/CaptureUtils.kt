package cubi.casa.cubicapture

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.ar.core.CameraConfig
import com.google.ar.core.Config
import com.google.ar.core.Session
import org.json.JSONObject
import java.io.File

fun canStartRecording(scanFolderName: String, portraitGuidanceDismissed: Boolean?, statusUpdate: StatusUpdate?,
                      sessionInitialized: Boolean?): Boolean = TODO()

fun locationPermissionGranted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

fun microphonePermissionGranted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

fun getCameraConfig(session: Session): CameraConfig = TODO()

fun getSessionConfig(session: Session, autoFocus: Boolean): Config = TODO()

fun getCameraIntrinsics(hasDepthFrames: Boolean, context: Context, rgbWidth: Int, rgbHeight: Int, depthWidth: Int,
                        depthHeight: Int, focalLength: FloatArray, principalPoint: FloatArray): JSONObject? = TODO()

fun getScanMinutes(folder: File, frames: Int): Int = TODO()
