/*
 * The example host: React Native's part under Robolectric, with the device's and the user's part
 * of a capture from CaptureHost. One run uses the library as an app would and prints what
 * JavaScript receives and what the user sees. Start: mvn -B test -Dtest=ExampleHost
 */
package se.zenvoza.example

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.uimanager.ThemedReactContext
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import se.zenvoza.R
import se.zenvoza.cubicasa.RNCCPackage
import se.zenvoza.cubicasa.RNCCScan
import se.zenvoza.cubicasa.ViewManager
import se.zenvoza.cubicasa.ViewScanActivity
import java.io.File
import java.time.Duration

/**
 * Runs one whole session in order: it lists what the package gives React Native, creates the view,
 * scans through CaptureHost until JavaScript has three events, then replays the folder that the
 * scan left under the external files directory.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    /**
     * CaptureHost reads the same application, so the events that awaitEvents counts are those that
     * the emitter registered in onCreate adds.
     */
    private val app = RuntimeEnvironment.getApplication() as ExampleApplication

    /**
     * Joins the arguments with spaces through their toString, so lists print in brackets and null
     * prints as "null".
     */
    private fun say(vararg words: Any?) = println(words.joinToString(" "))

    @Test
    fun app() {
        say("== React Native: the package and isARSupported")
        val pkg = RNCCPackage()
        // createNativeModules is called again below; single() there fails the run unless the
        // package gives exactly one native module, and the cast needs it to be an RNCCScan.
        say("view managers", pkg.createViewManagers(app.reactContext).map { it.name },
            "native modules", pkg.createNativeModules(app.reactContext).map { it.name })
        (pkg.createNativeModules(app.reactContext).single() as RNCCScan).isARSupported { say("isARSupported resolves", it) }

        say("== create")
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Makes the plain FragmentActivity the React context's resumed activity, standing in for
        // React Native's own activity while the view is created and its commands run.
        app.reactContext.onHostResume(activity)
        // single() fails unless the package gives exactly one view manager, and the cast needs a
        // ViewManager.
        val manager = pkg.createViewManagers(app.reactContext).single() as ViewManager
        val root = manager.createView(VIEW_ID, ThemedReactContext(app.reactContext, activity))
        activity.setContentView(object : FrameLayout(activity) { // React Native's views leave layout to the managers
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
        }.apply { addView(root) })
        manager.setStyle(root, 0, 300)
        manager.setStyle(root, 1, 200)
        ShadowChoreographer.setPaused(true) // frames come as the clock moves, like a display's
        manager.receiveCommand(root, "1", JavaOnlyArray.of(VIEW_ID))
        // With the Choreographer paused, this advances the main looper's clock by 50 ms, so
        // command "1"'s posted work and the frames in that window run before the fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // The fragment's tag is VIEW_ID as text; !! fails the run if command "1" added no
        // fragment.
        val custom = activity.supportFragmentManager.findFragmentByTag("$VIEW_ID")!!.requireView()
        say("create puts a", custom.javaClass.simpleName, "into view", (custom.parent as View).id, "laid out at",
            "${custom.width}x${custom.height}")

        say("== scan, with the camera granted and speech on")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        manager.setSpeechRecEnabled(root, true)
        manager.receiveCommand(root, "2", null)
        // Takes the intent that command "2" started. Robolectric does not run it, so CaptureHost
        // builds its own ScanActivity and gets the same speechRecEnabled extra.
        val scan = shadowOf(activity).nextStartedActivity
        val speechRecEnabled = scan.getBooleanExtra("speechRecEnabled", false)
        say("scan starts", scan.component!!.shortClassName, "with speechRecEnabled =", speechRecEnabled)
        // CAMERA and RECORD_AUDIO are granted again here, and orderInfo stays null.
        val host = CaptureHost(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, speechRecEnabled = speechRecEnabled)
        host.drawFrames(20)
        say("tracking:", host.capture.statusText.text)
        // A tap at the thumb with no slide, before the frames are counted.
        host.touchRecordControl()
        // Draws one frame per pass, so the equality test below can see frameNum at exactly 30 and
        // run the speech step once.
        while (host.capture.frameNum < 64) {
            host.drawFrames(1)
            if (host.capture.frameNum == 30) {
                host.speechView<View>(R.id.speakButton).performClick()
                host.drawFrames(6)
                // The first alternative is the one the user accepts by clicking resultZero below.
                host.hear("Living room", "leaving room")
                say("  heard [Living room, leaving room] -> shown", host.speechView<TextView>(R.id.resultZero).text)
                host.speechView<View>(R.id.resultZero).performClick()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the accepted animation
            }
        }
        say("recorded", host.capture.frameNum + 1, "images; the user slides the record control to the end")
        // Releases the touch at x = 0, a slide from the right end across the whole bar.
        host.touchRecordControl(0f)
        // Each round waits up to 16 ms of wall time for the events. It then moves the paused main
        // clock 16 ms, which delivers one display frame. At most 1000 rounds run.
        for (frame in 1..1000) { // the display's frames go on while it saves; create's layout callback waits for them
            // awaitEvents returns the whole list, so the loop ends once JavaScript holds exactly
            // three events.
            if (host.awaitEvents(3, 16).size == 3) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        // list()!! fails the run if the scan did not create this folder.
        val folder = File(app.getExternalFilesDir(null), "StreetName")
        say("scan folder", folder.list()!!.sorted(), "/ space labels in arkitData.json",
            JSONObject(File(folder, "arkitData.json").readText()).getJSONArray("spaceLabels"))

        say("== replay of the saved scan")
        // CaptureHost resumed its ScanActivity in the context, so the FragmentActivity is made
        // current again before command "3" starts the replay from it.
        app.reactContext.onHostResume(activity)
        manager.receiveCommand(root, "3", JavaOnlyArray.of(folder.path))
        // The replay activity is built from the intent that command "3" started, with its extras.
        val replay = Robolectric.buildActivity(ViewScanActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val video = replay.findViewById<VideoView>(cubi.casa.cubicapture.R.id.playbackVideo)
        // The prepared callback is called by hand with no player, as the device would call it once
        // the file opened.
        shadowOf(video).onPreparedListener.onPrepared(null) // the device's player has opened the file
        say("replay opens", replay.javaClass.simpleName, "playing", shadowOf(video).videoPath, "->", video.isPlaying)
        replay.findViewById<View>(cubi.casa.cubicapture.R.id.playbackBackButton).performClick()
        say("its back button finishes it:", replay.isFinishing)
    }

    private companion object {
        /**
         * One value serves as the id passed to createView, the argument of command "1" and, as
         * text, the created fragment's tag.
         */
        const val VIEW_ID = 4242
    }
}
