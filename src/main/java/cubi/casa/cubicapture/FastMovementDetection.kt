package cubi.casa.cubicapture

import android.content.Context
import com.google.ar.core.TrackingState
import java.lang.ref.WeakReference

class FastMovementDetection(private val context: Context, private val statusUpdate: StatusUpdate?,
                            private val warningUtils: WeakReference<WarningUtils?>) {
    fun startUpdating() {}
    fun stop() {}
    fun setFeedbackGatherer(feedbackGatherer: FeedbackGatherer) {}
    fun updateFastMovementState(frameIndex: Int, trackingState: TrackingState) {}
}
