/*
 * Robolectric tests that drive the library's React Native entry points the way JavaScript would:
 * the package's registrations, the module's AR check and the view manager's numbered commands.
 * Each test instance builds a resumed FragmentActivity, a ViewManager on the example application's
 * reactContext, and a root view placed in the activity's content. Commands go through
 * receiveCommand on that root. The tests then read their effects from Robolectric shadows: added
 * fragments, permission requests, toasts and started intents. The replay test also runs
 * ViewScanActivity and a ScanPlayback fragment directly to check video playback.
 */
package se.zenvoza.cubicasa

import android.Manifest
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.VideoView
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import cubi.casa.cubicapture.R as CaptureR
import cubi.casa.cubicapture.ScanPlayback
import cubi.casa.cubicapture.ScanPlaybackListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import se.zenvoza.example.ExampleApplication
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReactNativeTest {
    /**
     * The cast throws unless the test application is ExampleApplication, whose reactContext the
     * manager and module share.
     */
    private val app = RuntimeEnvironment.getApplication() as ExampleApplication
    /**
     * setup() takes the activity through create, start and resume, so it can host fragments and
     * request permissions.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val manager = ViewManager(app.reactContext)
    private val root = manager.createView(VIEW_ID, ThemedReactContext(app.reactContext, activity))

    init {
        // Makes this activity the context's current activity before any command runs.
        app.reactContext.onHostResume(activity)
        // Like React Native's own views, the content leaves its children's layout to their managers.
        activity.setContentView(object : FrameLayout(activity) {
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
        }.apply { addView(root) })
    }

    @Test
    fun packageRegistersViewManagerAndModule() {
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        val pkg = RNCCPackage()
        // Each list must hold exactly one entry with that name.
        assertEquals(listOf("RNCCView"), pkg.createViewManagers(context).map { it.name })
        assertEquals(listOf("RNCCModule"), pkg.createNativeModules(context).map { it.name })
    }

    @Test
    fun isARSupportedResolvesAvailabilityName() {
        var result: Any? = null
        // Promise has one method, so the lambda records whatever the module resolves; the
        // assertion expects the availability's name as a string.
        RNCCScan(app.reactContext).isARSupported(Promise { result = it })
        assertEquals("SUPPORTED_INSTALLED", result)
    }

    @Test
    fun createPutsCustomViewIntoViewAtStyleSize() {
        // Style indices 0 and 1 carry width 300 and height 200, which the last assertion reads
        // back from the custom view.
        manager.setStyle(root, 0, 300)
        manager.setStyle(root, 1, 200)
        // The layout callback re-posts itself each frame: frames come only when the clock moves.
        ShadowChoreographer.setPaused(true)
        manager.receiveCommand(root, "1", JavaOnlyArray.of(VIEW_ID))
        // With frames paused, advancing 20 ms runs only the frames due in that span, so the
        // self-reposting layout stops instead of looping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // Command "1" adds the fragment under the tag "4242", from the id passed as its argument.
        val fragment = activity.supportFragmentManager.findFragmentByTag(VIEW_ID.toString()) as CustomFragement
        val view = fragment.requireView() as CustomView
        assertEquals(root, view.parent)
        assertEquals(listOf(300, 200), listOf(view.width, view.height))
    }

    @Test
    fun scanAsksForCameraThenOpensSettingsThenStartsScan() {
        // Without the permission and without a rationale, the first attempt only requests CAMERA.
        manager.receiveCommand(root, "2", null)
        assertEquals(listOf(Manifest.permission.CAMERA),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // Once a rationale would be shown, the same command opens the app's details settings and
        // shows a toast instead of asking again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        manager.receiveCommand(root, "2", null)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:se.zenvoza"), settings.data)
        assertEquals("Please grant permission", ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With the permission granted, the flag set beforehand is forwarded into the ScanActivity
        // intent as the boolean extra.
        manager.setSpeechRecEnabled(root, true)
        manager.receiveCommand(root, "2", null)
        val scan = shadowOf(activity).nextStartedActivity
        assertEquals(ScanActivity::class.java.name, scan.component!!.className)
        assertEquals(true, scan.extras!!.get("speechRecEnabled"))
    }

    @Test
    fun replayPlaysScanVideoUntilBack() {
        val folder = File(app.filesDir, "scan").apply { mkdirs() }
        // Sixteen bytes are enough because the shadow VideoView records the path without decoding
        // the file.
        File(folder, "video.mp4").writeBytes(ByteArray(16))
        manager.receiveCommand(root, "3", JavaOnlyArray.of(folder.path))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ViewScanActivity::class.java.name, intent.component!!.className)

        // Built from the intent that command "3" started, so it receives the scan folder that way.
        val viewScan = Robolectric.buildActivity(ViewScanActivity::class.java, intent).setup().get()
        val video = viewScan.findViewById<VideoView>(CaptureR.id.playbackVideo)
        assertEquals(File(folder, "video.mp4").path, shadowOf(video).videoPath)
        // The shadow never prepares media itself; invoking the listener by hand stands for the
        // video being ready, which starts playback.
        shadowOf(video).onPreparedListener.onPrepared(null)
        assertTrue(video.isPlaying)
        viewScan.findViewById<View>(CaptureR.id.playbackBackButton).performClick()
        assertTrue(viewScan.isFinishing)

        // The playback tells its host activity when playing starts and ends.
        val host = Robolectric.buildActivity(PlaybackHost::class.java).setup().get()
        // The folder is set before the fragment is added, so its view has it when created.
        val playback = ScanPlayback().apply { setScanFolder(folder) }
        // commitNow makes requireView usable on the next line.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, playback).commitNow()
        val hostVideo = playback.requireView().findViewById<VideoView>(CaptureR.id.playbackVideo)
        shadowOf(hostVideo).onPreparedListener.onPrepared(null)
        shadowOf(hostVideo).onCompletionListener.onCompletion(null)
        // Preparing reports true, then completion reports false, in that order.
        assertEquals(listOf(true, false), host.changes)
    }

    /**
     * ScanPlayback reports to its host activity through ScanPlaybackListener, so this host records
     * each change in order.
     */
    class PlaybackHost : FragmentActivity(), ScanPlaybackListener {
        val changes = mutableListOf<Boolean>()
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            changes += isPlaying
        }
    }

    private companion object {
        /**
         * Used for createView, as the argument of command "1", and as the fragment's tag.
         */
        const val VIEW_ID = 4242
    }
}
