/*
 * The status text until tracking enables recording, and the warnings (from here or the detectors):
 * text, border colour, sound, feedback event. Lasting lost tracking or full storage end the scan.
 */
package cubi.casa.cubicapture

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.media.SoundPool
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import com.google.ar.core.Camera
import com.google.ar.core.Frame
import com.google.ar.core.TrackingState
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.asin

/**
 * Compared with the absolute pitch, so looking up or down past 40 degrees both warn.
 */
private const val MAX_PITCH_DEGREES = 40.0
/**
 * Ten consecutive non-tracking checks end the scan; any tracking check resets the count.
 */
private const val TRACKING_LOST_CHECKS = 10 // about a second apart
/**
 * Under 5 minutes of storage the warning shows; under 1 minute the scan ends.
 */
private const val LOW_STORAGE_MINUTES = 5
private const val STORAGE_FULL_MINUTES = 1

class WarningUtils(private val cubiCapture: WeakReference<CubiCapture>, private val speechRecognition: SpeechRecognition?,
                   private val listener: WarningUtilsListener, private val warningLayout: ViewFlipper,
                   private val statusBorder: ImageView) {
    interface WarningUtilsListener {
        fun getWarningUtilsStatus(warningStatus: WarningStatus)
    }

    /**
     * One stream, so only one warning sound plays at a time. A null pool means no sound.
     */
    private var soundPool: SoundPool? = SoundPool.Builder().setMaxStreams(1).build()
    private var errorSound = 0
    private var statusUpdate: StatusUpdate? = null
    private lateinit var appContext: Context
    private lateinit var resources: Resources
    private var reminderHandler: ReminderHandler? = null
    private var feedbackGatherer: FeedbackGatherer? = null
    private var sidewaysWalkDetection: SidewaysWalkDetection? = null
    private var storageMinutes = 0
    /**
     * A sorted set of enum values, so warnings show in declaration order and each at most once.
     */
    private val shown = sortedSetOf<WarningStatus>()
    private var notTrackingChecks = 0
    /**
     * Lets only the first shutdown cause be reported.
     */
    private var shutDown = false
    var portraitGuidanceDismissed = true
        private set
    var sessionInitialized = false
        private set
    /**
     * Volatile, so a thread other than the one calling checkOrientation sees the latest value.
     */
    @Volatile var orientationName = "landscape"
        private set

    /**
     * resources is lateinit and updateViews always reads it, so this must run before any check.
     * appContext must be set before the first warning shows.
     */
    fun initWarningTexts(resources: Resources) {
        this.resources = resources
        setStatusText(resources.getText(R.string.cc_status_initializing))
        updateViews()
    }

    fun setStatusUpdate(statusUpdate: StatusUpdate?) { this.statusUpdate = statusUpdate }
    fun setAppContext(context: Context) { appContext = context }
    fun setReminderHandler(reminderHandler: ReminderHandler?) { this.reminderHandler = reminderHandler }
    fun setFeedbackGatherer(feedbackGatherer: FeedbackGatherer) { this.feedbackGatherer = feedbackGatherer }
    fun setSidewaysWalkDetection(detection: SidewaysWalkDetection?) { sidewaysWalkDetection = detection }
    fun getSoundPool(): SoundPool? = soundPool
    fun setSoundPool(soundPool: SoundPool?) { this.soundPool = soundPool }
    fun setErrorSound(soundId: Int) { errorSound = soundId }

    fun destroy() {
        warningLayout.stopFlipping()
    }

    /** In portrait the camera's x axis is the more vertical. */
    fun checkOrientation(frame: Frame, frameIndex: Int) {
        val pose = frame.camera.pose
        // An upright phone has an x axis whose y is near ±1 and a y axis whose y is near 0, so it
        // counts as portrait.
        val portrait = abs(pose.xAxis[1]) > abs(pose.yAxis[1])
        orientationName = if (portrait) "portrait" else "landscape"
        portraitGuidanceDismissed = !portrait
        showWarning(WarningStatus.ORIENTATION, portrait, frameIndex, feedbackGatherer)
    }

    fun checkIfInitializing(camera: Camera) {
        reminderHandler?.updateLocationReminder()
        // Runs once, on the first tracking frame; later calls only refresh the location reminder.
        if (!sessionInitialized && camera.trackingState == TrackingState.TRACKING) {
            sessionInitialized = true
            speechRecognition?.showHintLabels()
            setStatusText(resources.getText(R.string.cc_status_ready))
            statusUpdate?.sendStatusUpdate(StatusCode.SESSION_INITIALIZED)
            updateViews()
        }
    }

    fun checkTrackingState(camera: Camera, frameIndex: Int) {
        val lost = camera.trackingState != TrackingState.TRACKING
        // showWarning is true only on a change, so the translation is reseeded just when the
        // warning clears. The jump across the loss is then not measured.
        if (showWarning(WarningStatus.TRACKING_LOST, lost, frameIndex, feedbackGatherer) && !lost) {
            // no sideways walk across the loss
            sidewaysWalkDetection?.setPreviousTranslation(camera.pose.translation)
        }
    }

    fun handlePitchWarning(camera: Camera, frameIndex: Int) {
        // the camera looks along -z
        val pitch = Math.toDegrees(asin(camera.pose.zAxis[1].toDouble()))
        showWarning(WarningStatus.PITCH, abs(pitch) > MAX_PITCH_DEGREES, frameIndex, feedbackGatherer)
    }

    fun checkIfTracking(trackingState: TrackingState) {
        // A shutdown after the tenth check repeats nothing, since shutDown reports only once.
        notTrackingChecks = if (trackingState == TrackingState.TRACKING) 0 else notTrackingChecks + 1
        if (notTrackingChecks >= TRACKING_LOST_CHECKS) {
            shutDown(StatusCode.TRACKING_LOST_SHUTDOWN)
        }
    }

    fun checkIfStartedTracking(trackingState: TrackingState) {
        if (trackingState == TrackingState.TRACKING) {
            // Clears the status text on every tracking call.
            setStatusText("")
        }
    }

    fun reportStorageMinutes(storageMinutes: Int, context: Context) {
        this.storageMinutes = storageMinutes
        // Uses the capture's frame number, or 0 if the capture is gone.
        showWarning(WarningStatus.LOW_STORAGE, storageMinutes < LOW_STORAGE_MINUTES, cubiCapture.get()?.frameNum ?: 0,
            feedbackGatherer)
        // Needed even when the warning was already shown, since its text carries the minutes, and
        // showWarning returns early without refreshing.
        updateViews()
        // Under one minute, both the warning and the shutdown happen.
        if (storageMinutes < STORAGE_FULL_MINUTES) {
            shutDown(StatusCode.STORAGE_FULL)
        }
    }

    /** Shows or clears [warning], telling whether that changed anything. */
    fun showWarning(warning: WarningStatus, show: Boolean, frameIndex: Int, feedback: FeedbackGatherer?): Boolean {
        // "in" binds before "==", so this is true when the warning is already in the wanted state.
        // No status, sound or event follows then.
        if (show == warning in shown) {
            return false
        }
        val status = if (show) StatusCode.WARNING_SHOWN else StatusCode.WARNING_CLEARED
        // For example, "Warning shown: PITCH" or "Warning cleared: PITCH".
        statusUpdate?.sendStatusUpdate(status.code, "${status.description} ${warning.name}", status.logLevel)
        if (show) {
            shown += warning
            soundPool?.play(errorSound, 1f, 1f, 1, 0, 1f)
            feedback?.addEvent(warning.name, frameIndex)
            // The listener hears warnings as they show, never as they clear.
            listener.getWarningUtilsStatus(warning)
        } else {
            shown -= warning
        }
        updateViews()
        return true
    }

    /**
     * ERROR_SHUTDOWN reaches the listener at most once per instance.
     */
    private fun shutDown(statusCode: StatusCode) {
        if (!shutDown) {
            shutDown = true
            statusUpdate?.sendStatusUpdate(statusCode)
            listener.getWarningUtilsStatus(WarningStatus.ERROR_SHUTDOWN)
        }
    }

    private fun setStatusText(text: CharSequence) {
        // Runs on the UI thread through the capture; nothing happens if the capture is gone.
        cubiCapture.get()?.let { it.runActionOnUiThread { it.statusText.text = text } }
    }

    /**
     * Rebuilds every warning view on each call. storageMinutes is passed to each text, and texts
     * without a placeholder ignore it.
     */
    private fun updateViews() {
        warningLayout.removeAllViews()
        for (warning in shown) {
            warningLayout.addView(TextView(appContext).apply {
                text = resources.getString(warning.text, storageMinutes)
                textSize = 20f
                setTextColor(Color.WHITE)
                setBackgroundResource(R.color.cc_warning_background)
            })
        }
        // Flipping cycles through the warnings only when there are two or more.
        if (shown.size > 1) warningLayout.startFlipping() else warningLayout.stopFlipping()
        // Border colour: any warning beats ready, and ready beats initializing.
        val color = when {
            shown.isNotEmpty() -> R.color.cc_status_warning
            sessionInitialized -> R.color.cc_status_ok
            else -> R.color.cc_status_initializing
        }
        statusBorder.imageTintList = ColorStateList.valueOf(resources.getColor(color, null))
    }
}
