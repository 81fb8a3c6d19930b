/*
 * The statuses that the capture reports to its host through StatusUpdate, each with its code, a
 * description and the level it is logged at. The host acts on some codes: 2 saving started, 4
 * saved, 5 the scan ended, 7 zipped, 19 canceled, and 3, 12, 13, 28, 54, 64, 66, 105 and 106
 * errors that end the scan. Every other status keeps clear of those codes.
 */
package cubi.casa.cubicapture

/**
 * code and description are what the host receives. sendStatusUpdate(StatusCode) also uses
 * logLevel, while other senders pass their own text and level.
 */
enum class StatusCode(val code: Int, val description: String, val logLevel: LogLevel) {
    STARTED_RECORDING(1, "Recording started.", LogLevel.INFO),
    FINISHED_RECORDING(2, "Recording finished, saving the scan.", LogLevel.INFO),
    NOT_ENOUGH_DATA(3, "The scan is too short: not enough data was recorded.", LogLevel.ERROR),
    SAVING_COMPLETED(4, "The scan was saved.", LogLevel.INFO),
    /**
     * Sent by errorShutdown when the back button was not pressed.
     */
    SCAN_ENDED(5, "The scan has ended.", LogLevel.INFO),
    ZIPPING_FINISHED(7, "The scan was zipped.", LogLevel.INFO),
    INTRINSICS_PRINT_FAILED(8, "Camera intrinsics could not be written.", LogLevel.ERROR),
    /**
     * Logged as an error, though the scan continues.
     */
    NOT_PRODUCING_DEPTH(9, "The depth camera produces no frames; the scan goes on without depth.", LogLevel.ERROR),
    /**
     * WarningUtils sends this after ten consecutive checks without tracking.
     */
    TRACKING_LOST_SHUTDOWN(12, "Tracking was lost for too long.", LogLevel.ERROR),
    /**
     * WarningUtils sends this when fewer than one minute of storage is left.
     */
    STORAGE_FULL(13, "The storage is full.", LogLevel.ERROR),
    /**
     * Sent by errorShutdown when the capture reports the back button pressed.
     */
    CANCELED(19, "The scan was canceled with the back button.", LogLevel.INFO),
    SCAN_DRIFTED(28, "The scan drifted.", LogLevel.ERROR),
    ZIPPING_FAILED(54, "The scan could not be zipped.", LogLevel.ERROR),
    /**
     * Processing sends this description followed by the exception.
     */
    ENCODER_FAILED(64, "The video encoder failed.", LogLevel.ERROR),
    /**
     * FeedbackGatherer and ScanLog send this code with their own text when a file can't be
     * written.
     */
    SAVING_FAILED(66, "The scan could not be saved.", LogLevel.ERROR),
    NOT_COMPATIBLE_WITH_ARCORE(106, "This device is not compatible with ARCore.", LogLevel.ERROR),
    /**
     * The entries are not in code order, so an entry's ordinal is no guide to its code.
     */
    REQUESTING_LOCATION(20, "Requesting location permission.", LogLevel.INFO),
    LOCATION_GRANTED(21, "Location permission granted.", LogLevel.INFO),
    LOCATION_DENIED(22, "Location permission denied.", LogLevel.INFO),
    LOCATION_NOT_GRANTED(23, "Location permission is not granted.", LogLevel.INFO),
    LOCATION_CANT_BE_REQUESTED(24, "Location permission can't be requested.", LogLevel.INFO),
    REQUESTING_RECORD_AUDIO(30, "Requesting microphone permission.", LogLevel.INFO),
    RECORD_AUDIO_GRANTED(31, "Microphone permission granted.", LogLevel.INFO),
    RECORD_AUDIO_DENIED(32, "Microphone permission denied.", LogLevel.INFO),
    RECORD_AUDIO_CANT_BE_REQUESTED(33, "Microphone permission can't be requested.", LogLevel.INFO),
    RECOGNITION_SERVICE_NOT_AVAILABLE(34, "No speech recognition service is available.", LogLevel.ERROR),
    LISTENING_FOR_SPEECH(35, "Listening for speech.", LogLevel.INFO),
    LISTENING_FINISHED(36, "Listening finished, showing the results.", LogLevel.INFO),
    RECOGNITION_ABORTED(37, "Listening was aborted.", LogLevel.INFO),
    RECOGNITION_RESULTS_CANCELED(38, "The recognition results were canceled.", LogLevel.INFO),
    RESULTS_OVER_MAX_LENGTH(40, "Every recognition result was too long.", LogLevel.INFO),
    SCAN_FOLDER_NAME_EMPTY(41, "The scan folder name is empty: recording can't start.", LogLevel.ERROR),
    /**
     * The senders of this and the other descriptions ending in a colon append a value, such as
     * "Warning shown: PITCH". ThermalState also picks this status's level itself.
     */
    THERMAL_STATUS(43, "The device's thermal status changed:", LogLevel.INFO),
    WARNING_SHOWN(80, "Warning shown:", LogLevel.INFO),
    WARNING_CLEARED(81, "Warning cleared:", LogLevel.INFO),
    SESSION_INITIALIZED(82, "Tracking started: recording can start.", LogLevel.INFO),
    REMINDER_SHOWN(83, "Reminder shown:", LogLevel.INFO),
}
