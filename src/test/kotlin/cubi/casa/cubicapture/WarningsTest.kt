/*
 * Tests the scan warnings both through the example host and by driving WarningUtils and the
 * detectors directly. The areas covered are orientation, pitch and tracking guidance, the
 * tracking-loss and storage shutdowns, the pitch, fast-movement, sideways and drift detectors, the
 * location reminder and azimuth points, and depth camera choice and recording. The direct tests
 * build WarningUtils without a capture and put status codes and WarningStatus values into one
 * reports list in call order, so assertions check how they interleave. Device state comes from
 * Robolectric shadows and the Session's simulated fields, and the @After hook calls
 * CaptureHost.resetDevice after each test.
 */
package cubi.casa.cubicapture

import android.Manifest
import android.graphics.ImageFormat
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfiguration
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.util.Size
import android.util.SparseIntArray
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import com.google.ar.core.Session
import com.google.ar.core.TrackingState.PAUSED
import com.google.ar.core.TrackingState.TRACKING
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import se.zenvoza.example.CaptureHost
import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WarningsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Status codes and listener WarningStatus values are appended here in the order they arrive.
     */
    private val reports = ArrayList<Any>() // codes and WarningStatus
    private val feedback = FeedbackGatherer(null)
    /**
     * A resumed session updated five times gives frameAfter a running frame source.
     */
    private val session = Session(app).apply { resume(); repeat(5) { update() } }
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))

    @After
    fun resetDevice() = CaptureHost.resetDevice()

    /**
     * Each call builds a fresh WarningUtils, so its counters and shown warnings start clean. The
     * !! requires a sound pool before the warning sound is loaded.
     */
    private fun warnings() = WarningUtils(WeakReference<CubiCapture>(null), null, object : WarningUtils.WarningUtilsListener {
        override fun getWarningUtilsStatus(warningStatus: WarningStatus) { reports += warningStatus }
    }, ViewFlipper(app), ImageView(app)).apply {
        initWarningTexts(app.resources)
        setAppContext(app)
        setFeedbackGatherer(feedback)
        setErrorSound(getSoundPool()!!.load(app, R.raw.warning_sound, 1))
        setStatusUpdate(StatusUpdate(object : CubiEventListener {
            override fun getFile(code: Int, file: File) {}
            override fun getStatus(code: Int, description: String) { reports += code }
        }, object : StatusUpdateListener {
            override fun getTime() = 0f
            override fun getFrameIndex() = 0
        }))
    }

    /**
     * A Camera2 camera of the device; a [depth] one has DEPTH_OUTPUT and a 240x180 DEPTH16
     * stream, set by reflection since Robolectric's map builder makes no depth streams.
     */
    private fun addCamera(id: String, backFacing: Boolean, depth: Boolean) {
        val map = StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.YUV_420_888, Size(640, 480)).build()
        val y16 = 0x20363159 // DEPTH16's stream format
        ReflectionHelpers.setField(map, "mDepthOutputFormats", SparseIntArray().apply { put(y16, 1) })
        ReflectionHelpers.setField(map, "mDepthConfigurations", arrayOf(StreamConfiguration(y16, 240, 180, false)))
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING,
                if (backFacing) CameraCharacteristics.LENS_FACING_BACK else CameraCharacteristics.LENS_FACING_FRONT)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(if (depth) CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT else 0))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
        }
        val cameras = app.getSystemService(CameraManager::class.java)
        // Registering the characteristics under the id is what lets getDepthCameraId find the
        // camera.
        shadowOf(cameras).addCamera(id, characteristics)
    }

    private fun text(id: Int) = app.getString(id)
    /**
     * Runs the session forward the given number of updates and returns only the last frame.
     */
    private fun frameAfter(updates: Int) = (1..updates).map { session.update() }.last()
    /**
     * Keeps the text before the colon, such as "status 12".
     */
    private fun statuses() = ShadowLog.getLogsForTag("CubiCapture").map { it.msg.substringBefore(':') }
    private fun sensor(type: Int) = ShadowSensor.newInstance(type).also { sensors.addSensor(it) }
    private fun send(sensor: Sensor, vararg values: Float) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build())

    @Test
    fun guidanceBeforeAndDuringRecording() {
        val host = CaptureHost(Manifest.permission.CAMERA)
        val view = host.capture.requireView()
        val shown = { view.findViewById<ViewFlipper>(R.id.warningLayout).run { (0 until childCount).map { (getChildAt(it) as TextView).text } } }
        assertEquals(text(R.string.cc_status_initializing), host.capture.statusText.text)
        assertFalse(view.findViewById<View>(R.id.seekBar).isEnabled)
        host.drawFrames(20)
        assertEquals(text(R.string.cc_status_ready), host.capture.statusText.text)
        assertTrue(view.findViewById<View>(R.id.seekBar).isEnabled)

        Session.simulatedRollDegrees = 90f
        host.drawFrames(6)
        assertEquals(listOf(text(R.string.cc_warning_orientation)), shown())
        host.capture.buttonRecordClick() // refused in portrait
        Session.simulatedRollDegrees = 0f
        host.drawFrames(6)
        assertEquals(listOf<String>(), shown())
        // The refused tap must not have logged status 1.
        assertFalse("status 1" in statuses())
        host.capture.buttonRecordClick()
        Session.simulatedPitchDegrees = 60f
        host.drawFrames(6)
        assertEquals(listOf(text(R.string.cc_warning_pitch)), shown())
        assertEquals(app.getColor(R.color.cc_status_warning), view.findViewById<ImageView>(R.id.statusBorder).imageTintList?.defaultColor)
        Session.simulatedPitchDegrees = 0f
        Session.simulatedTrackingLost = true
        host.drawFrames(6)
        assertEquals(listOf(text(R.string.cc_warning_tracking_lost)), shown())
        host.drawFrames(330) // ten checks about a second apart
        // Status 1 appears only after the accepted tap, and status 12 after tracking stays lost.
        assertTrue(statuses().containsAll(listOf("status 1", "status 12")))
    }

    @Test
    fun lostTrackingAndFullStorageEndTheScanOnce() {
        val tracking = warnings()
        repeat(9) { tracking.checkIfTracking(PAUSED) }
        // One TRACKING resets the count, so nine more PAUSED calls still report nothing.
        tracking.checkIfTracking(TRACKING)
        repeat(9) { tracking.checkIfTracking(PAUSED) }
        assertEquals(listOf<Any>(), reports)
        tracking.checkIfTracking(PAUSED)
        // The tenth PAUSED in a row reports 12 and ERROR_SHUTDOWN, once.
        assertEquals(listOf(12, WarningStatus.ERROR_SHUTDOWN), reports)
        tracking.checkIfTracking(PAUSED)
        tracking.reportStorageMinutes(0, app)
        // After that shutdown, 0 storage minutes reports only 80 and LOW_STORAGE.
        assertEquals(listOf(12, WarningStatus.ERROR_SHUTDOWN, 80, WarningStatus.LOW_STORAGE), reports)

        reports.clear()
        val storage = warnings()
        storage.reportStorageMinutes(5, app)
        storage.reportStorageMinutes(4, app)
        // Five minutes is silent and four warns, so the warning starts below five.
        assertEquals(listOf(80, WarningStatus.LOW_STORAGE), reports)
        assertTrue(shadowOf(storage.getSoundPool()).wasResourcePlayed(R.raw.warning_sound))
        storage.reportStorageMinutes(0, app)
        storage.reportStorageMinutes(6, app)
        // Zero minutes shuts down with 13, and six minutes afterwards reports 81.
        assertEquals(listOf(13, WarningStatus.ERROR_SHUTDOWN, 81), reports.drop(2))
    }

    @Test
    fun detectorsWarnAboveTheirThresholdsAndClear() {
        val warnings = warnings()
        // 39 degrees is quiet, -41 warns at frame 2, and 0 clears.
        for ((frame, pitch) in listOf(1 to 39f, 2 to -41f, 3 to 0f)) {
            Session.simulatedPitchDegrees = pitch
            warnings.handlePitchWarning(frameAfter(1).camera, frame)
        }
        val gyroscope = sensor(Sensor.TYPE_GYROSCOPE)
        val fast = FastMovementDetection(app, null, WeakReference(warnings)).apply { setFeedbackGatherer(feedback); startUpdating() }
        send(gyroscope, 1.4f, 0f, 0f)
        fast.updateFastMovementState(4, TRACKING)
        // A reading of 1.4 on one axis does not warn by frame 4, while 1.2 on two axes does at
        // frame 5. Frame 6, with no new reading, clears.
        send(gyroscope, 1.2f, 1.2f, 0f)
        fast.updateFastMovementState(5, TRACKING)
        fast.updateFastMovementState(6, TRACKING)

        val sideways = SidewaysWalkDetection(null, feedback, WeakReference(warnings))
        sideways.setPreviousTranslation(frameAfter(1).camera.pose.translation)
        Session.simulatedSidewaysSpeed = 0.6f
        // At 0.6 sideways, the checks at frames 5 and 10 stay quiet and frame 15 records the
        // event; speed 0 at frame 20 clears it.
        for (updates in listOf(5, 10, 15)) sideways.detectSidewaysWalk(frameAfter(15), updates, updates)
        Session.simulatedSidewaysSpeed = 0f
        sideways.detectSidewaysWalk(frameAfter(15), 20, 20)
        assertEquals("""[{"event":"PITCH","frameIndex":2},{"event":"FAST_MOVEMENT","frameIndex":5},{"event":"SIDEWAYS_WALK","frameIndex":15}]""",
            feedback.events.toString())
        // Each of the three detectors gives one 80 followed by one 81.
        assertEquals(List(3) { listOf(80, 81) }.flatten(), reports.filterIsInstance<Int>())

        val drift = DriftDetection()
        Session.simulatedSidewaysSpeed = 2.5f // a run is no drift
        assertFalse((1..3).any { drift.scanDrifted(frameAfter(3)) })
        Session.simulatedJumpMeters = 0.5f
        // A jump of 0.5 m counts as drift.
        assertTrue(drift.scanDrifted(frameAfter(3)))
    }

    @Test
    fun locationReminderAndAzimuthPoints() {
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(false)
        val host = CaptureHost(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val reminder = host.capture.requireView().findViewById<View>(R.id.reminderView)
        host.drawFrames(20)
        assertEquals(View.VISIBLE, reminder.visibility)
        assertEquals(text(R.string.cc_reminder_location_services), reminder.findViewById<TextView>(R.id.reminderText).text)
        locations.setLocationEnabled(true)
        host.drawFrames(3)
        // Enabling location hides the reminder within three frames.
        assertEquals(View.GONE, reminder.visibility)

        val azimuth = AzimuthDetection(app, app.getSystemService(WindowManager::class.java), null, object : AzimuthDetection.AzimuthListener {
            override fun getFrameNumber() = 7
        })
        val rotationVector = sensor(Sensor.TYPE_ROTATION_VECTOR)
        azimuth.startUpdating()
        send(rotationVector, 0.5f, -0.5f, -0.5f) // upright, the camera facing east
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 60.17; longitude = 24.94 })
        azimuth.saveNextValue()
        val point = azimuth.locationPointsArray.getJSONObject(0)
        // The upright, east-facing reading must give an azimuth within half a degree of 90, stored
        // with the listener's frame 7 and the simulated latitude.
        assertEquals(90.0, point.getDouble("azimuth"), 0.5)
        assertEquals(7, point.getInt("frameNumber"))
        assertEquals(60.17, point.getDouble("latitude"), 1e-6)
    }

    @Test
    fun depthFramesFromTheFirstColourFrameAndSilentCameraDropped() {
        addCamera("0", backFacing = true, depth = false)
        addCamera("1", backFacing = false, depth = true)
        addCamera("2", backFacing = true, depth = true)
        // Camera 1 has depth but faces front and camera 0 has no depth, so only camera 2
        // qualifies.
        assertEquals("2", getDepthCameraId(app))

        var silent = 0
        val listener = object : DepthFrameAvailableListener.DepthStateListener { override fun getDepthStatus() { silent++ } }
        val depth = DepthCamera(app, listener)
        depth.openCamera()
        // One 240x180 DEPTH16 frame at 2 bytes a pixel is 86,400 bytes.
        val frame = ByteBuffer.allocate(240 * 180 * 2)
        depth.addFrame(frame, 900_000_000)
        // A frame before recording starts makes depth ready without being written.
        assertTrue(depth.depthReady)
        depth.setOutputFolder(app.filesDir)
        depth.startRecording(1000)
        // Timestamps are nanoseconds; rewind makes each add read the full buffer again.
        for (millis in listOf(999L, 1000L, 1033L)) depth.addFrame(frame.rewind(), millis * 1_000_000)
        depth.closeCamera()
        // The 999 ms frame precedes the start at 1000 and is dropped; the kept ones are stored in
        // milliseconds.
        assertEquals(listOf(1000, 1033), depth.depthTimestamps)
        // Two frames written give 2 * 86,400 = 172,800 bytes.
        assertEquals(2L * frame.capacity(), File(app.filesDir, "allDepthFrames.bin").length())

        DepthCamera(app, listener).openCamera()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // A camera that sends no frames for three seconds calls the listener exactly once.
        assertEquals(1, silent)
    }
}
