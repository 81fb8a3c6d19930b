/* The capture core through the example host: save and zip, overlapping frames, too short, ARCore missing, cancel, encoder failure, and the status order. */
package cubi.casa.cubicapture

import android.Manifest
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.widget.TextView
import com.google.ar.core.Session
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import se.zenvoza.example.CaptureHost
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile

/**
 * Robolectric supplies the Android classes, shadows and main looper that every test here drives.
 */
@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val files = RuntimeEnvironment.getApplication().filesDir

    /** A capture whose session is tracking, ready for the record tap. */
    private fun host(orderInfo: Array<String>? = null) =
        CaptureHost(Manifest.permission.CAMERA, orderInfo = orderInfo).apply { drawFrames(20) }

    /** Taps record, plays the session until [images] images are recorded, and taps again to stop. */
    private fun CaptureHost.record(images: Int, during: (Int) -> Unit = {}) {
        capture.buttonRecordClick()
        // frameNum is -1 before the first image, so images - 1 is the index of the last one
        // wanted.
        while (capture.frameNum < images - 1) {
            drawFrames(1)
            during(capture.frameNum)
        }
        // Idling lets pending frame work finish; the exact assertion then proves that no image
        // beyond the target was recorded.
        idle(50)
        assertEquals(images - 1, capture.frameNum)
        capture.buttonRecordClick()
    }

    /**
     * Takes the word after "status=" in each event; the !! fails the test when an event has none.
     */
    private fun statuses(events: List<String>) = events.map { Regex("status=(\\w+)").find(it)!!.groupValues[1] }

    /** JavaScript hears that the scan failed with [message], then that it is hidden. */
    private fun assertFailed(host: CaptureHost, message: String) {
        val events = host.awaitEvents(2)
        assertEquals(listOf("fail", "hide"), statuses(events))
        // Only the first event must carry the failure message.
        assertTrue(events[0].contains(message))
    }

    /**
     * Every host-driven test here expects its scan folder under this name.
     */
    private fun scanFolder(host: CaptureHost) = File(host.application.getExternalFilesDir(null), "StreetName")

    private fun zipEntries(zip: File) = ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() }

    @Test
    fun fullScanIsSavedZippedAndReported() {
        val host = host()
        host.capture.propertyType = PropertyType.HOUSE
        val folder = scanFolder(host)
        val video = File(folder, "video.mp4")
        val timer = host.capture.requireView().findViewById<TextView>(R.id.textTimer)
        var videoMidway = 0L
        host.record(75) {
            // If the timer still reads 00:00 at image 10, 2.5 s of looper time is added. Whole
            // seconds then show 00:02 at the end.
            if (it == 10 && timer.text == "00:00") shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
            // Taking the length midway, and asserting below that it lies between 1 and the final
            // length, proves the video is written while recording.
            if (it == 40) videoMidway = video.length()
            // A severe thermal status at image 50 must reach the scan log as code 43, with
            // "severe" after its description.
            if (it == 50) shadowOf(host.application.getSystemService(PowerManager::class.java))
                .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        }
        assertEquals("00:02", timer.text.toString())
        val events = host.awaitEvents(3)
        assertEquals(listOf("zip", "success", "hide"), statuses(events))
        // The zip event names the folder path plus ".zip", the sibling that getZipFile builds.
        assertTrue(events[0].contains("dataUrl=${folder.path}.zip") && events[1].contains("scanFolder=${folder.path}"))
        val saved = setOf("video.mp4", "intrinsics.json", "arkitData.json", "feedback.json", "scanLog.json", "address.json")
        // The exact set also shows that allDepthFrames.bin is absent.
        assertEquals(saved, folder.list()!!.toSet())
        assertEquals(saved, zipEntries(File("${folder.path}.zip")))
        assertTrue(videoMidway in 1 until video.length())
        val arkit = JSONObject(File(folder, "arkitData.json").readText())
        val frames = arkit.getJSONArray("frames")
        assertEquals(75, arkit.getInt("frameCount"))
        // Indexes 0 to 74, in order, show that no image was lost or written twice.
        assertEquals((0 until 75).toList(), (0 until frames.length()).map { frames.getJSONObject(it).getInt("frameIndex") })
        assertEquals("HOUSE", arkit.getString("propertyType"))
        assertEquals(0, arkit.getJSONArray("feedbackEvents").length())
        val logs = arkit.getJSONArray("scanLogs").toString()
        assertTrue(logs.contains("\"code\":2,") && logs.contains("\"code\":43,\"description\":\"${StatusCode.THERMAL_STATUS.description} severe\""))
    }

    /** Frame threads that overlap, as when the main thread runs many posted frames at once. */
    @Test
    fun overlappingFrameThreadsNumberEachImageOnce() {
        val host = host()
        host.capture.buttonRecordClick()
        repeat(2) {
            // 1500 draws are run without idling between them, so their frame work piles up on the
            // looper and overlaps.
            repeat(1500) { host.capture.onDrawFrame(host.gl) }
            host.idle()
        }
        host.idle(200)
        host.capture.buttonRecordClick()
        assertEquals(listOf("zip", "success", "hide"), statuses(host.awaitEvents(3)))
        val frames = JSONObject(File(scanFolder(host), "arkitData.json").readText()).getJSONArray("frames")
        // Each index from 0 to the final frameNum must appear exactly once, in order.
        assertEquals((0..host.capture.frameNum).toList(), (0 until frames.length()).map { frames.getJSONObject(it).getInt("frameIndex") })
    }

    @Test
    fun sixtyImagesAreTooShort() {
        val host = host()
        // Sixty images fail while 75 succeed in the first test, so the minimum lies between 61 and
        // 75.
        host.record(60)
        assertFailed(host, StatusCode.NOT_ENOUGH_DATA.description)
        // A too-short scan leaves no folder behind.
        assertFalse(scanFolder(host).exists())
    }

    @Test
    fun arCoreMissingAtResumeEndsTheScan() {
        Session.simulatedArCoreMissing = true
        // The finally block resets the static flag even if construction throws, so later tests see
        // ARCore present.
        val host = try { CaptureHost(Manifest.permission.CAMERA) } finally { Session.simulatedArCoreMissing = false }
        assertFailed(host, "The AR runtime is not installed.")
    }

    @Test
    fun encoderFailureEndsTheScan() {
        val host = host()
        ShadowMediaCodec.clearCodecs() // a device encoder whose buffers can't hold a frame
        host.capture.buttonRecordClick()
        host.drawFrames(90)
        assertFailed(host, StatusCode.ENCODER_FAILED.description)
        // The failed recording's folder is removed.
        assertFalse(scanFolder(host).exists())
    }

    /** The fragment's onStop, which follows the cancel, shuts down again: only the first one reports. */
    @Test
    fun backButtonCancelsOnce() {
        val host = host()
        host.capture.buttonRecordClick()
        host.drawFrames(30)
        assertTrue(scanFolder(host).exists())
        host.capture.requireView().findViewById<View>(R.id.buttonBack).performClick()
        // Three events are requested while two are asserted, so a second shutdown report would
        // show up as a third status.
        assertEquals(listOf("cancel", "hide"), statuses(host.awaitEvents(3, 2_000)))
        assertFalse(scanFolder(host).exists())
    }

    @Test
    fun emptyScanFolderNameKeepsRecordingFromStarting() {
        // An order info whose first element is empty must log status 41 and record nothing, so
        // frameNum stays at -1.
        val host = host(arrayOf("", "Main Street", "", "", "", "", ""))
        host.capture.buttonRecordClick()
        host.drawFrames(12)
        assertEquals(-1, host.capture.frameNum)
        assertTrue(ShadowLog.getLogsForTag("CubiCapture").any { it.msg.startsWith("status 41:") })
    }

    @Test
    fun savingReportsFilesAndStatusesInContractOrder() {
        val heard = mutableListOf<String>()
        val statusUpdate = StatusUpdate(object : CubiEventListener {
            override fun getFile(code: Int, file: File) { heard += "file $code ${file.name}" }
            override fun getStatus(code: Int, description: String) { heard += "$code" }
        }, object : StatusUpdateListener {
            override fun getTime() = 0f
            override fun getFrameIndex() = 0
        })
        // Zipping is driven directly with no capture, so only the status and listener calls are
        // heard, in order.
        val zipping = Zipping(null, statusUpdate, object : Zipping.ZippingListener {
            override fun getZippingStatus(code: Int) { heard += "listener $code" }
        })
        val folder = File(files, "Scan").apply { mkdirs() }
        File(folder, "video.mp4").writeText("video")
        File(folder, "allDepthFrames.bin").writeText("depth")
        // hasDepthFrames false deletes allDepthFrames.bin, so the zip holds only video.mp4 and
        // address.json.
        zipping.prepareScanForZipping(false, "Main Street 1  Town", folder, "B", true)
        assertEquals(listOf("file 1 Scan", "4", "file 2 Scan.zip", "7", "listener 7", "5"), heard)
        assertEquals("Main Street 1 Town", JSONObject(File(folder, "address.json").readText()).getString("address"))
        assertEquals(setOf("video.mp4", "address.json"), zipEntries(File(files, "Scan.zip")))

        heard.clear()
        File(files, "Scan.zip").delete()
        // A directory at the zip path makes opening it for output throw an IOException.
        File(files, "Scan.zip").mkdir() // the zip can't be written
        zipping.prepareScanForZipping(true, "", folder, "", true)
        // Saving still reports file 1 and status 4. Zipping then reports 54 to both the host and
        // the listener, and 5 still comes last.
        assertEquals(listOf("file 1 Scan", "4", "54", "listener 54", "5"), heard)
    }

    @Test
    fun zipScanZipsASavedFolderAndStorageMinutesFollowFreeSpace() {
        val folder = File(files, "Saved").apply { mkdirs() }
        File(folder, "video.mp4").writeText("video")
        File(folder, "arkitData.json").writeText("{}")
        val capture = CubiCapture()
        val zip = capture.zipScan(folder.path)
        // The zip is the folder's sibling with ".zip" appended.
        assertEquals(File(files, "Saved.zip"), zip)
        assertEquals(setOf("video.mp4", "arkitData.json"), zipEntries(zip))
        assertTrue(capture.getAvailableStorageMinutes(files) > 0)
        // A missing directory yields 0 storage minutes.
        assertEquals(0, capture.getAvailableStorageMinutes(File(files, "missing")))
    }
}
