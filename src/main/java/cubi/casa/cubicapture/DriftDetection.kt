/* Tells a pose jump that no walk makes: between two tracked frames, faster than MAX_METERS_PER_SECOND. */
package cubi.casa.cubicapture

import com.google.ar.core.Frame
import com.google.ar.core.TrackingState
import kotlin.math.sqrt

private const val MAX_METERS_PER_SECOND = 3f

class DriftDetection {
    /** null without tracking */
    private var previous: FloatArray? = null
    private var previousTime = 0L

    fun scanDrifted(frame: Frame): Boolean {
        val last = previous
        val seconds = (frame.timestamp - previousTime) / 1e9f
        val now = frame.camera.pose.translation.takeIf { frame.camera.trackingState == TrackingState.TRACKING }
        previous = now
        previousTime = frame.timestamp
        return now != null && last != null &&
            sqrt((0..2).map { (now[it] - last[it]) * (now[it] - last[it]) }.sum()) > MAX_METERS_PER_SECOND * seconds
    }
}
