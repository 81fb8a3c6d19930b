/* Warns when the camera moved more to its side than ahead, over SIDEWAYS_METERS a check, for SIDEWAYS_UPDATES. */
package cubi.casa.cubicapture

import com.google.ar.core.Frame
import com.google.ar.core.TrackingState
import java.lang.ref.WeakReference
import kotlin.math.abs

private const val SIDEWAYS_METERS = 0.1f
private const val SIDEWAYS_UPDATES = 10

class SidewaysWalkDetection(private val statusUpdate: StatusUpdate?, private val feedbackGatherer: FeedbackGatherer?,
                            private val warningUtils: WeakReference<WarningUtils?>) {
    /**
     * Must be set before the first detectSidewaysWalk, or reading it throws.
     */
    private lateinit var previousTranslation: FloatArray
    /** The update that the sideways walk started at, or -1. */
    private var sidewaysSince = -1

    fun setPreviousTranslation(translation: FloatArray) {
        previousTranslation = translation
    }

    fun detectSidewaysWalk(frame: Frame, updates: Int, frameIndex: Int) {
        val pose = frame.camera.pose
        val translation = pose.translation
        val dx = translation[0] - previousTranslation[0]
        val dz = translation[2] - previousTranslation[2]
        previousTranslation = translation
        // Only x and z count, so height changes are ignored. With dx 0.12, dz 0 and the x axis
        // along world x, sideways is 0.12, over 0.1.
        val sideways = abs(dx * pose.xAxis[0] + dz * pose.xAxis[2])
        val ahead = abs(dx * pose.zAxis[0] + dz * pose.zAxis[2])
        // Sideways must beat both 0.1 m and the forward move at the same check, and tracking must
        // be on.
        val walkingSideways = frame.camera.trackingState == TrackingState.TRACKING &&
            sideways > SIDEWAYS_METERS && sideways > ahead
        // Keeps the update where the streak began. Any non-sideways check resets it to -1.
        sidewaysSince = if (!walkingSideways) -1 else if (sidewaysSince < 0) updates else sidewaysSince
        // A streak starting at update 30 shows the warning from update 40, if every check in
        // between is sideways. A non-sideways check clears it at once.
        warningUtils.get()?.showWarning(WarningStatus.SIDEWAYS_WALK,
            walkingSideways && updates - sidewaysSince >= SIDEWAYS_UPDATES, frameIndex, feedbackGatherer)
    }
}
