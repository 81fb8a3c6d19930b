/*
 * The example host: React Native's part under Robolectric, with the device's and the user's part
 * of a capture from CaptureHost. Each run plays some of the library's jobs as an app would and
 * prints what JavaScript receives and what the user sees. Start: mvn -B test -Dtest=ExampleHost
 */
package se.zenvoza.example

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import android.widget.ViewFlipper
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.uimanager.ThemedReactContext
import com.google.ar.core.Session
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import se.zenvoza.R
import se.zenvoza.cubicasa.RNCCPackage
import se.zenvoza.cubicasa.RNCCScan
import se.zenvoza.cubicasa.ViewManager
import se.zenvoza.cubicasa.ViewScanActivity
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private val app = RuntimeEnvironment.getApplication() as ExampleApplication
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))

    @After
    fun resetDevice() = CaptureHost.resetDevice()

    private fun say(vararg words: Any?) = println(words.joinToString(" "))

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun sensor(type: Int) = ShadowSensor.newInstance(type).also { sensors.addSensor(it) }

    private fun send(sensor: Sensor, vararg values: Float) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build())

    /** The statuses that ScanActivity logged, from the first in [codes] on. */
    private fun statuses(vararg codes: Int) = ShadowLog.getLogsForTag("DEBUGTAG").map { it.msg }
        .filter { msg -> codes.isEmpty() || codes.any { msg.startsWith("code: $it,") } }

    private fun CaptureHost.warnings() = capture.requireView().findViewById<ViewFlipper>(R.id.warningLayout)
        .run { (0 until childCount).map { (getChildAt(it) as TextView).text } }

    private fun CaptureHost.recordUntil(images: Int, during: (Int) -> Unit = {}) {
        while (capture.frameNum < images - 1) {
            drawFrames(1)
            during(capture.frameNum)
        }
    }

    private fun CaptureHost.label(vararg heard: String, pick: Int = R.id.resultZero) {
        speechView<View>(R.id.speakButton).performClick()
        drawFrames(6)
        hear(*heard)
        say("  heard", heard.toList(), "-> shown", listOf(R.id.resultZero, R.id.resultOne, R.id.resultTwo, R.id.resultThree)
            .map { speechView<TextView>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text })
        speechView<View>(pick).performClick()
        idleFor(1000)
    }

    private fun CaptureHost.scanFolder(name: String = "StreetName") = File(application.getExternalFilesDir(null), name)

    @Test
    fun reactNative() {
        say("== React Native: the package, isARSupported and the commands")
        val pkg = RNCCPackage()
        say("view managers", pkg.createViewManagers(app.reactContext).map { it.name },
            "native modules", pkg.createNativeModules(app.reactContext).map { it.name })
        (pkg.createNativeModules(app.reactContext).single() as RNCCScan).isARSupported { say("isARSupported resolves", it) }

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        app.reactContext.onHostResume(activity)
        val manager = pkg.createViewManagers(app.reactContext).single() as ViewManager
        val root = manager.createView(VIEW_ID, ThemedReactContext(app.reactContext, activity))
        activity.setContentView(object : FrameLayout(activity) { // React Native's views leave layout to the managers
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
        }.apply { addView(root) })
        manager.setStyle(root, 0, 300)
        manager.setStyle(root, 1, 200)
        ShadowChoreographer.setPaused(true) // frames come as the clock moves, like a display's
        manager.receiveCommand(root, "1", JavaOnlyArray.of(VIEW_ID))
        idleFor(50)
        val custom = activity.supportFragmentManager.findFragmentByTag("$VIEW_ID")!!.requireView()
        say("create puts a", custom.javaClass.simpleName, "into view", (custom.parent as View).id, "laid out at",
            "${custom.width}x${custom.height}")

        manager.receiveCommand(root, "2", null)
        say("scan without camera permission asks for", shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        manager.receiveCommand(root, "2", null)
        val settings = shadowOf(activity).nextStartedActivity
        say("scan after a refusal opens", settings.action, settings.data, "with the toast", ShadowToast.getTextOfLatestToast())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        manager.setSpeechRecEnabled(root, true)
        manager.receiveCommand(root, "2", null)
        val scan = shadowOf(activity).nextStartedActivity
        say("scan with the permission starts", scan.component!!.shortClassName, "with speechRecEnabled =",
            scan.extras!!.get("speechRecEnabled"))

        val folder = File(app.filesDir, "saved").apply { mkdirs() }
        File(folder, "video.mp4").writeBytes(ByteArray(16))
        manager.receiveCommand(root, "3", JavaOnlyArray.of(folder.path))
        val replay = Robolectric.buildActivity(ViewScanActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val video = replay.findViewById<VideoView>(cubi.casa.cubicapture.R.id.playbackVideo)
        shadowOf(video).onPreparedListener.onPrepared(null) // the device's player has opened the file
        say("replay opens", replay.javaClass.simpleName, "playing", shadowOf(video).videoPath, "->", video.isPlaying)
        replay.findViewById<View>(cubi.casa.cubicapture.R.id.playbackBackButton).performClick()
        say("its back button finishes it:", replay.isFinishing)
    }

    @Test
    fun fullScan() {
        say("== A scan of 75 images with two space labels, true north and auto-zipping")
        val rotationVector = sensor(Sensor.TYPE_ROTATION_VECTOR)
        locations.setLocationEnabled(false)
        val host = CaptureHost(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, speechRecEnabled = true)
        val seekBar = host.speechView<View>(R.id.seekBar)
        say("starting:", host.capture.statusText.text, "/ record control enabled:", seekBar.isEnabled)
        host.drawFrames(20)
        say("tracking:", host.capture.statusText.text, "/ record control enabled:", seekBar.isEnabled)
        val reminder = host.capture.requireView().findViewById<View>(R.id.reminderView)
        say("reminder:", reminder.findViewById<TextView>(R.id.reminderText).text)
        locations.setLocationEnabled(true)
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.33; longitude = 18.07 })
        host.drawFrames(3)
        say("location services on, the reminder shows:", reminder.visibility == View.VISIBLE)

        host.touchRecordControl()
        val video = File(host.scanFolder(), "video.mp4")
        host.recordUntil(75) {
            send(rotationVector, 0.5f, -0.5f, -0.5f) // upright, the camera facing east
            when (it) {
                20 -> host.label("Living room", "leaving room")
                30 -> { // a glance at the floor
                    Session.simulatedPitchDegrees = 60f
                    host.drawFrames(6)
                    Session.simulatedPitchDegrees = 0f
                }
                40 -> host.label("Room two", "room 2", "Broom two", "Room to").also { say("  video.mp4", video.length(), "bytes") }
            }
        }
        say("timer", host.capture.requireView().findViewById<TextView>(R.id.textTimer).text)
        host.touchRecordControl(0f) // slid to the end
        host.awaitEvents(3)
        val folder = host.scanFolder()
        say("scan folder", folder.list()!!.sorted(), "/ video.mp4", video.length(), "bytes")
        val arkit = JSONObject(File(folder, "arkitData.json").readText())
        say("arkitData.json:", arkit.getJSONArray("frames").length(), "frames, labels", arkit.getJSONArray("spaceLabels"))
        say("  location points", arkit.getJSONArray("locationPoints"))
        say("  feedback events", arkit.getJSONArray("feedbackEvents"), "/ scan logs",
            arkit.getJSONArray("scanLogs").length(), "/ trueNorth", arkit.get("trueNorth"))
        val zip = host.capture.zipScan(folder.path)
        say("zipScan ->", zip.name, ZipFile(zip).use { z -> z.entries().toList().map { it.name }.sorted() })
        say("getAvailableStorageMinutes ->", host.capture.getAvailableStorageMinutes(folder.parentFile!!))
    }

    @Test
    fun tooShortAndBackButton() {
        say("== A scan stopped at 30 images")
        val host = CaptureHost(Manifest.permission.CAMERA)
        host.drawFrames(20)
        host.capture.buttonRecordClick()
        host.recordUntil(30)
        host.capture.buttonRecordClick()
        host.awaitEvents(2)
        say("the partial scan folder is left:", host.scanFolder().exists())

        say("== The back button during a scan")
        app.events.clear()
        val back = CaptureHost(Manifest.permission.CAMERA)
        back.drawFrames(20)
        back.capture.buttonRecordClick()
        back.drawFrames(30)
        back.capture.requireView().findViewById<View>(R.id.buttonBack).performClick()
        back.awaitEvents(2)
    }

    @Test
    fun libraryCalls() {
        say("== An empty scan folder name")
        val empty = CaptureHost(Manifest.permission.CAMERA, orderInfo = arrayOf("", "", "", "", "", "", ""))
        empty.drawFrames(20)
        empty.capture.buttonRecordClick()
        empty.drawFrames(10)
        say("images recorded:", empty.capture.frameNum + 1, "/ status:", statuses(41))
        empty.controller.pause().stop().destroy()

        say("== The library's settings: no zip, no timer, no back button, an address, a new status view")
        app.events.clear()
        val host = CaptureHost(Manifest.permission.CAMERA)
        val capture = host.capture
        capture.setAutoZippingEnabled(false)
        capture.setTimerEnabled(false)
        capture.setBackButtonEnabled(false)
        capture.setWarningSound(R.raw.warning_sound)
        capture.setOrderInfo("Main Street", "1", "A", "Stockholm", "", "Sweden", "11122")
        val statusView = TextView(host.controller.get())
        capture.setNewView(capture.statusText, statusView)
        capture.onWindowFocusChanged(true, host.controller.get())
        say("full screen:", host.controller.get().window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0,
            "/ back button shows:", capture.requireView().findViewById<View>(R.id.buttonBack).visibility == View.VISIBLE)
        host.drawFrames(20)
        say("the new status view says:", statusView.text)
        capture.recordButtonEnabled(false)
        say("record control enabled after recordButtonEnabled(false):", host.speechView<View>(R.id.seekBar).isEnabled)
        capture.buttonRecordClick()
        host.recordUntil(65)
        shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE)
        say("the device warms up:", statuses(43))
        say("timer while recording:", capture.requireView().findViewById<TextView>(R.id.textTimer).text)
        capture.buttonRecordClick()
        host.awaitEvents(2)
        say("address.json",
            File(host.scanFolder(), "address.json").readText(), "/ a zip:", File("${host.scanFolder().path}.zip").exists())
    }

    @Test
    fun warnings() {
        say("== Guidance and warnings")
        val gyroscope = sensor(Sensor.TYPE_GYROSCOPE)
        val host = CaptureHost(Manifest.permission.CAMERA)
        host.drawFrames(20)
        Session.simulatedRollDegrees = 90f
        host.drawFrames(6)
        say("held in portrait:", host.warnings())
        host.capture.buttonRecordClick()
        host.drawFrames(6)
        say("record tapped in portrait, images recorded:", host.capture.frameNum + 1)
        Session.simulatedRollDegrees = 0f
        host.drawFrames(6)
        host.capture.buttonRecordClick()
        val border = host.capture.requireView().findViewById<ImageView>(R.id.statusBorder)
        val colour = { "border %08X".format(border.imageTintList?.defaultColor) }
        for ((name, start, stop) in listOf<Triple<String, () -> Unit, () -> Unit>>(
            Triple("pitched down", { Session.simulatedPitchDegrees = 60f }, { Session.simulatedPitchDegrees = 0f }),
            Triple("walking sideways", { Session.simulatedSidewaysSpeed = 0.8f }, { Session.simulatedSidewaysSpeed = 0f }),
            Triple("turning fast", {}, {}))) {
            start()
            repeat(60) {
                if (name == "turning fast") send(gyroscope, 3f, 0f, 0f)
                host.drawFrames(1)
            }
            say("$name:", host.warnings(), colour())
            stop()
            host.drawFrames(30)
            say("  then:", host.warnings(), colour())
        }
        Session.simulatedTrackingLost = true
        host.drawFrames(6)
        say("tracking lost:", host.warnings())
        host.drawFrames(330)
        host.awaitEvents(2)
        say("warning statuses:", statuses(80, 81, 12).size, "/ last:", statuses(12))
    }

    @Test
    fun speechLabels() {
        say("== Speech labels, without microphone permission at first")
        val host = CaptureHost(Manifest.permission.CAMERA, speechRecEnabled = true)
        host.drawFrames(20)
        host.speechView<View>(R.id.speakButton).performClick()
        val activity = host.controller.get()
        val request = shadowOf(activity).lastRequestedPermission
        say("the speak button asks for", request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        host.touchRecordControl()
        host.drawFrames(10)
        host.label("Kitchen two")
        host.label("Hall", pick = R.id.cancelBtn)
        host.speechView<View>(R.id.speakButton).performClick()
        host.hear("the long corridor between the bedrooms and the hall")
        say("too long:", host.speechView<TextView>(R.id.speakText).text)
        say("stored labels:", host.speech.spaceLabelsArray)
    }

    @Test
    fun depth() {
        say("== Depth on a listed device whose depth camera produces nothing")
        ShadowBuild.setDevice("z3q")
        ShadowBuild.setModel("SM-G988U")
        CaptureHost.addCamera("0", backFacing = true, depth = false)
        CaptureHost.addCamera("2", backFacing = true, depth = true)
        val host = CaptureHost(Manifest.permission.CAMERA)
        host.drawFrames(20)
        idleFor(3000)
        say("after 3 s without depth frames:", statuses(9))
        host.capture.buttonRecordClick()
        host.recordUntil(65)
        host.capture.buttonRecordClick()
        host.awaitEvents(3)
        say("scan folder", host.scanFolder().list()!!.sorted())
    }

    private companion object {
        const val VIEW_ID = 4242
    }
}
