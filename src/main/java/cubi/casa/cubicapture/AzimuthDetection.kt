/*
 * True north: the azimuth of the camera's viewing direction from the rotation-vector sensor, saved
 * with the frame number and the last known location into locationPointsArray for arkitData.json.
 */
package cubi.casa.cubicapture

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationManager
import android.view.Surface
import android.view.WindowManager
import androidx.core.location.LocationManagerCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Asks LocationManagerCompat on each call, so locationServicesOn follows the setting as it
 * changes.
 */
fun isLocationEnabled(context: Context): Boolean =
    LocationManagerCompat.isLocationEnabled(context.getSystemService(LocationManager::class.java))

/**
 * Between startUpdating and stop, onSensorChanged keeps only the newest rotation vector. Each
 * saveNextValue call turns it into one JSON point.
 */
class AzimuthDetection(private val context: Context, private val windowManager: WindowManager,
                       private val statusUpdate: StatusUpdate?, private val listener: AzimuthListener) : SensorEventListener {
    interface AzimuthListener {
        fun getFrameNumber(): Int
    }

    private val sensorManager = context.getSystemService(SensorManager::class.java)
    private val locationManager = context.getSystemService(LocationManager::class.java)
    // Null until the first sensor event. While it is null, saveNextValue adds no point.
    private var rotationVector: FloatArray? = null
    val locationPointsArray = JSONArray()
    val locationServicesOn: Boolean
        get() = isLocationEnabled(context)

    fun startUpdating() {
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI) // false if none
    }

    fun stop() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Copied because the framework may reuse the event and its values array for later
        // readings.
        rotationVector = event.values.clone()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    /** {"azimuth" (degrees), "frameNumber", "latitude", "longitude", "accuracy"} */
    fun saveNextValue() {
        val rotation = FloatArray(9)
        // Returns before any point is built when no rotation vector has arrived yet.
        SensorManager.getRotationMatrixFromVector(rotation, rotationVector ?: return)
        // y becomes the viewing direction (the device's -z), x the screen's right
        val (x, y) = when (windowManager.defaultDisplay.rotation) {
            // Each display rotation has its own axis pair, so the azimuth is that of the camera's
            // viewing direction however the screen is turned.
            Surface.ROTATION_90 -> SensorManager.AXIS_Z to SensorManager.AXIS_MINUS_X
            Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Z
            Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Z to SensorManager.AXIS_X
            else -> SensorManager.AXIS_X to SensorManager.AXIS_Z
        }
        val remapped = FloatArray(9)
        SensorManager.remapCoordinateSystem(rotation, x, y, remapped)
        // getOrientation puts the azimuth in element 0 in radians, from -π to π.
        val azimuth = Math.toDegrees(SensorManager.getOrientation(remapped, FloatArray(3))[0].toDouble())
        // Adding 360 and taking the remainder maps the range to 0 up to 360; for example, -90
        // becomes 270 and 45 stays 45.
        val point = JSONObject().put("azimuth", (azimuth + 360) % 360).put("frameNumber", listener.getFrameNumber())
        // Among the enabled providers, the last known fix with the newest time is used. Without
        // any fix, the point has no latitude, longitude or accuracy keys.
        locationManager.getProviders(true).mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let {
            point.put("latitude", it.latitude).put("longitude", it.longitude).put("accuracy", it.accuracy.toDouble())
        }
        // The array only grows, by one point per call.
        locationPointsArray.put(point)
    }
}
