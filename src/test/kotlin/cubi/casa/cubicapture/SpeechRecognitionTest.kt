/*
 * The speech labels and the record control in a running capture: the record tap and the slide
 * to stop, picking, cancelling and too long results, the microphone permission, and the rules
 * by which the recognizer's alternatives become results.
 */
package cubi.casa.cubicapture

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.zenvoza.example.CaptureHost
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SpeechRecognitionTest {
    private lateinit var host: CaptureHost
    private lateinit var speech: SpeechRecognition
    private lateinit var seekBar: ReversedSeekBar

    /** A capture with the device's speech service, drawn until it tracks and enables recording. */
    private fun start(vararg permissions: String) {
        host = CaptureHost(Manifest.permission.CAMERA, *permissions, speechRecEnabled = true)
        speech = host.speech
        seekBar = view(R.id.seekBar)
        // Recording stays disabled until the session tracks; 30 frames are enough to enable it.
        assertFalse(seekBar.isEnabled)
        host.drawFrames(30)
        assertTrue(seekBar.isEnabled)
    }

    private fun <T : View> view(id: Int): T = host.speechView(id)

    /**
     * null taps the record control; a value slides to that x and releases there.
     */
    private fun touch(toX: Float? = null) = host.touchRecordControl(toX)

    private fun startRecordingAndListen() {
        touch()
        host.drawFrames(6)
        view<View>(R.id.speakButton).performClick()
        assertEquals(speech.getString(R.string.cc_ready_for_speech_text), view<TextView>(R.id.speakText).text)
        host.drawFrames(6)
    }

    private fun hear(vararg phrases: String) = host.hear(*phrases)

    /**
     * Only visible slots count, in slot order, so at most four results can appear.
     */
    private fun shownResults() = listOf(R.id.resultZero, R.id.resultOne, R.id.resultTwo, R.id.resultThree)
        .map { view<TextView>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    /**
     * One second of looper time lets the hide animations finish.
     */
    private fun animate() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun tapStartsRecordingAndSlideToTheEndStopsIt() {
        start()
        touch()
        // A tap starts recording without moving the bar.
        assertEquals(0, seekBar.progress)
        host.drawFrames(6)
        assertTrue(host.capture.frameNum >= 0)
        assertEquals(View.VISIBLE, view<View>(R.id.shimmerViewContainer).visibility)
        // Released halfway: it springs back and recording goes on
        touch(seekBar.width / 2f)
        assertEquals(0, seekBar.progress)
        val recorded = host.capture.frameNum
        host.drawFrames(6)
        assertTrue(host.capture.frameNum > recorded)
        // Sliding to x 0 stops recording, after which frameNum no longer grows.
        touch(0f)
        host.idle(50)
        val stopped = host.capture.frameNum
        host.drawFrames(6)
        assertEquals(stopped, host.capture.frameNum)
    }

    @Test
    fun pickedResultIsStoredWithItsFrameRange() {
        start(Manifest.permission.RECORD_AUDIO)
        startRecordingAndListen()
        hear("Room two", "room 2", "Broom two", "Room to")
        // "Room two" becomes "Room 2", and "room 2", once capitalised, duplicates it and is
        // dropped. "Room to" stays, because "to" is not a number word.
        assertEquals(listOf("“Room 2”", "“Broom 2”", "“Room to”"), shownResults())
        view<View>(R.id.resultZero).performClick()
        val label = speech.spaceLabelsArray!!.getJSONObject(0)
        assertEquals("Room 2", label.getString("spaceLabel"))
        assertEquals(0, label.getInt("resultIndex"))
        // The stored range starts at a recorded frame and ends after it.
        assertTrue(label.getInt("frameNumberStart") in 0 until label.getInt("frameNumberStop"))
        animate()
        assertEquals(listOf<String>(), shownResults())
        assertEquals(View.VISIBLE, view<View>(R.id.speakButton).visibility)
        assertEquals(View.VISIBLE, seekBar.visibility)
    }

    @Test
    fun cancelStoresNothing() {
        start(Manifest.permission.RECORD_AUDIO)
        startRecordingAndListen()
        hear("Kitchen")
        view<View>(R.id.cancelBtn).performClick()
        animate()
        assertNull(speech.spaceLabelsArray)
        assertEquals(listOf<String>(), shownResults())
        assertEquals(View.VISIBLE, view<View>(R.id.speakButton).visibility)
    }

    @Test
    fun resultsAllOverFortyCharactersShowTheTooLongText() {
        start(Manifest.permission.RECORD_AUDIO)
        startRecordingAndListen()
        // The second phrase is 43 characters; with "two" as "2" it is 41, so it is still over 40
        // and nothing is shown.
        hear("a".repeat(41), "the living room next to the big kitchen two")
        assertEquals(listOf<String>(), shownResults())
        assertEquals(speech.getString(R.string.cc_results_over_max_length_text, 40), view<TextView>(R.id.speakText).text)
        // The record control stays usable after the too-long message.
        assertTrue(seekBar.isEnabled)
    }

    @Test
    fun withoutMicrophonePermissionTheSpeakButtonAsksAndTheGrantEnablesListening() {
        start()
        view<View>(R.id.speakButton).performClick()
        val activity = host.controller.get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Granting the permission through the activity's result callback is what lets listening
        // start afterwards.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        startRecordingAndListen()
    }

    @Test
    fun resultsBecomeDigitsOnWholeWordsThenLoseDuplicatesLongOnesAndAllAfterFour() {
        start(Manifest.permission.RECORD_AUDIO)
        val forty = "b".repeat(40)
        hear("Someone two", "someone 2", "Ten ones", "c".repeat(41), forty, "five", "six")
        // "Someone" and "ones" keep their letters, since only whole number words convert. "someone
        // 2" duplicates "Someone 2", the 41 c's are dropped while exactly 40 b's pass, and "six"
        // is a fifth result, so it is cut.
        assertEquals(listOf("“Someone 2”", "“10 ones”", "“B${forty.drop(1)}”", "“5”"), shownResults())
    }
}
