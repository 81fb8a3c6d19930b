package cubi.casa.cubicapture

import com.google.ar.core.Frame
import java.lang.ref.WeakReference

class SidewaysWalkDetection(private val statusUpdate: StatusUpdate?, private val feedbackGatherer: FeedbackGatherer?,
                            private val warningUtils: WeakReference<WarningUtils?>) {
    fun setPreviousTranslation(translation: FloatArray) {}
    fun detectSidewaysWalk(frame: Frame, updates: Int, frameIndex: Int) {}
}
