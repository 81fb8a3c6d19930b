/* What WarningUtils reports to its listener: each warning as it shows, with its text, and ERROR_SHUTDOWN. */
package cubi.casa.cubicapture

enum class WarningStatus(val text: Int) {
    TRACKING_LOST(R.string.cc_warning_tracking_lost),
    ORIENTATION(R.string.cc_warning_orientation),
    PITCH(R.string.cc_warning_pitch),
    FAST_MOVEMENT(R.string.cc_warning_fast_movement),
    SIDEWAYS_WALK(R.string.cc_warning_sideways_walk),
    LOW_STORAGE(R.string.cc_warning_low_storage),
    ERROR_SHUTDOWN(0)
}
