/*
 * The reminder before recording: allow location (true north) or turn location services on, checked
 * each frame, and allow the microphone when speech can't ask; each goes once its access is there.
 */
package cubi.casa.cubicapture

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

class ReminderHandler(private val context: Context, private val statusUpdate: StatusUpdate?,
                      private val reminderView: ConstraintLayout, private val trueNorth: TrueNorth,
                      private val requestLocationServices: Boolean, private val speechRecognitionEnabled: Boolean) {
    private val reminderText: TextView = reminderView.findViewById(R.id.reminderText)
    /**
     * When true, a missing permission shows the settings text instead of the plain location text.
     */
    private var cantBeRequested = false
    /** The location reminder's text or 0. */
    private var locationText = 0
    /**
     * Whether the microphone text is part of the reminder shown now.
     */
    private var microphoneShown = false

    fun setLocationPermissionCantBeRequested(cantBeRequested: Boolean) {
        this.cantBeRequested = cantBeRequested
    }

    /**
     * Applies only when the host asked for location services, the permission is granted and
     * location is off.
     */
    fun shouldShowLocationServicesReminder(): Boolean =
        requestLocationServices && locationPermissionGranted(context) && !isLocationEnabled(context)

    /** For the location permission, or else for location services. */
    fun showLocationReminderView(permission: Boolean) {
        // Permission missing and can't be requested: the settings text. Permission missing and can
        // be asked: the location text. Services off: the services text.
        show(when {
            !permission -> R.string.cc_reminder_location_services
            cantBeRequested -> R.string.cc_reminder_location_settings
            else -> R.string.cc_reminder_location
        }, microphoneShown)
    }

    fun updateLocationReminder() {
        // A missing permission counts only under ENABLED_AND_REQUEST, since only that mode asks
        // for it.
        val permissionMissing = trueNorth == TrueNorth.ENABLED_AND_REQUEST && !locationPermissionGranted(context)
        if (permissionMissing || shouldShowLocationServicesReminder()) {
            showLocationReminderView(permissionMissing)
        } else {
            show(0, microphoneShown)
        }
    }

    /**
     * Once the microphone text has shown, this stays false.
     */
    fun shouldShowMicrophoneView(): Boolean = speechRecognitionEnabled && !microphoneShown

    fun showMicrophoneView() {
        // Keeps whatever location text is showing and adds the microphone text.
        show(locationText, true)
    }

    fun onResume() {
        // The microphone text is dropped once the permission is granted; the location text is then
        // recomputed.
        show(locationText, microphoneShown && !microphonePermissionGranted(context))
        updateLocationReminder()
    }

    fun reset() {
        reminderView.visibility = View.GONE
    }

    private fun show(location: Int, microphone: Boolean) {
        // Repeated per-frame calls with the same texts return here, so REMINDER_SHOWN is sent only
        // on a change.
        if (location == locationText && microphone == microphoneShown) {
            return
        }
        locationText = location
        microphoneShown = microphone
        // Zeros are dropped. Location plus microphone gives two lines; both 0 gives empty text and
        // hides the view.
        val text = listOf(location, if (microphone) R.string.cc_reminder_microphone else 0).filter { it != 0 }
            .joinToString("\n") { context.getString(it) }
        reminderText.text = text
        reminderView.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        if (text.isNotEmpty()) {
            val status = StatusCode.REMINDER_SHOWN
            statusUpdate?.sendStatusUpdate(status.code, "${status.description} $text", status.logLevel)
        }
    }
}
