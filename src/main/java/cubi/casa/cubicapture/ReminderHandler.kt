package cubi.casa.cubicapture

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout

class ReminderHandler(private val context: Context, private val statusUpdate: StatusUpdate?,
                      private val reminderView: ConstraintLayout, private val trueNorth: TrueNorth,
                      private val requestLocationServices: Boolean, private val speechRecognitionEnabled: Boolean) {
    fun setLocationPermissionCantBeRequested(cantBeRequested: Boolean) {}
    fun shouldShowLocationServicesReminder(): Boolean = false
    fun showLocationReminderView(show: Boolean) {}
    fun shouldShowMicrophoneView(): Boolean = true
    fun showMicrophoneView() {}
    fun onResume() {}
    fun reset() {}
}
