package cubi.casa.cubicapture

import android.content.Context
import android.content.res.Resources
import android.media.AudioAttributes
import android.media.SoundPool
import android.widget.ImageView
import android.widget.ViewFlipper
import com.google.ar.core.Camera
import com.google.ar.core.Frame
import com.google.ar.core.TrackingState
import java.lang.ref.WeakReference

class WarningUtils(private val cubiCapture: WeakReference<CubiCapture>, private val speechRecognition: SpeechRecognition?,
                   private val listener: WarningUtilsListener, private val warningLayout: ViewFlipper,
                   private val statusBorder: ImageView) {
    interface WarningUtilsListener {
        fun getWarningUtilsStatus(warningStatus: WarningStatus)
    }

    private var soundPool: SoundPool? = SoundPool.Builder().setMaxStreams(1).build()
    var portraitGuidanceDismissed = true
        private set
    var sessionInitialized = false
        private set
    var orientationName = "landscape"
        private set

    fun initWarningTexts(resources: Resources) {}
    fun setStatusUpdate(statusUpdate: StatusUpdate?) {}
    fun setAppContext(context: Context) {}
    fun setReminderHandler(reminderHandler: ReminderHandler?) {}
    fun setFeedbackGatherer(feedbackGatherer: FeedbackGatherer) {}
    fun setSidewaysWalkDetection(sidewaysWalkDetection: SidewaysWalkDetection?) {}
    fun getSoundPool(): SoundPool? = soundPool
    fun setSoundPool(soundPool: SoundPool?) { this.soundPool = soundPool }
    fun setErrorSound(soundId: Int) {}
    fun destroy() {}
    fun checkOrientation(frame: Frame, frameIndex: Int) {}
    fun checkIfInitializing(camera: Camera) {
        if (camera.trackingState == TrackingState.TRACKING && !sessionInitialized) {
            sessionInitialized = true
            speechRecognition?.showHintLabels()
        }
    }
    fun checkTrackingState(camera: Camera, frameIndex: Int) {}
    fun handlePitchWarning(camera: Camera, frameIndex: Int) {}
    fun checkIfTracking(trackingState: TrackingState) {}
    fun checkIfStartedTracking(trackingState: TrackingState) {}
    fun reportStorageMinutes(storageMinutes: Int, context: Context) {}
}
