/* Warns while the phone turns faster than FAST_RADIANS_PER_SECOND, averaged since the previous frame. */
package cubi.casa.cubicapture

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.google.ar.core.TrackingState
import java.lang.ref.WeakReference
import kotlin.math.sqrt

/**
 * The average angular speed in radians per second above which a frame counts as fast movement.
 */
private const val FAST_RADIANS_PER_SECOND = 1.5f

/**
 * Gyroscope events add up between frames. Each updateFastMovementState call averages them,
 * decides, and starts a new sum, so the average covers the time since the previous call.
 */
class FastMovementDetection(private val context: Context, private val statusUpdate: StatusUpdate?,
                            private val warningUtils: WeakReference<WarningUtils?>) : SensorEventListener {
    private val sensorManager = context.getSystemService(SensorManager::class.java)
    private var feedbackGatherer: FeedbackGatherer? = null
    private var rateSum = 0f
    private var rateCount = 0

    fun startUpdating() {
        val gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME) // false if none
    }

    fun stop() {
        sensorManager.unregisterListener(this)
    }

    fun setFeedbackGatherer(feedbackGatherer: FeedbackGatherer) {
        this.feedbackGatherer = feedbackGatherer
    }

    override fun onSensorChanged(event: SensorEvent) {
        // The angular speed is the length of the rate vector; rates (1, 1, 1) give about 1.73,
        // above the 1.5 limit.
        val (x, y, z) = event.values
        rateSum += sqrt(x * x + y * y + z * z)
        rateCount++
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    fun updateFastMovementState(frameIndex: Int, trackingState: TrackingState) {
        // Without tracking, no movement counts as fast. A NaN average compares false, so no
        // warning results.
        val fast = trackingState == TrackingState.TRACKING && rateSum / rateCount > FAST_RADIANS_PER_SECOND // NaN without events
        rateSum = 0f
        rateCount = 0
        // The result goes to the warning either way, with the frame index, while the WarningUtils
        // is still held.
        warningUtils.get()?.showWarning(WarningStatus.FAST_MOVEMENT, fast, frameIndex, feedbackGatherer)
    }
}
