/*
 * Saves a recorded scan: arkitData.json with its progress shown, the address beside it, then the
 * host hears getFile 1, status 4, with auto-zipping the zip beside the folder (getFile 2, status 7),
 * and status 5 last.
 */
package cubi.casa.cubicapture

import android.content.Context
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Holds the failure flag and the depth-timestamp bounds that writeArkitData and
 * prepareScanForZipping share. A write failure only stops the later reports if both methods run on
 * the same instance, with writeArkitData first. The capture reference is weak and may be null;
 * then progress posts are skipped and the fragment-derived fields are written as JSON null.
 */
class Zipping(private val cubiCapture: WeakReference<CubiCapture>?, private val statusUpdate: StatusUpdate?,
              private val listener: ZippingListener?) {
    /**
     * Hears only the zipping outcome, ZIPPING_FINISHED or ZIPPING_FAILED, and only when
     * auto-zipping runs.
     */
    interface ZippingListener {
        fun getZippingStatus(code: Int)
    }

    /**
     * Bounds the depth timestamps written through take(maxIndex + 1). The default -1 writes none,
     * and 74 keeps at most the first 75.
     */
    var maxIndex = -1
        private set
    /**
     * Subtracted from each depth timestamp: with 1000 set, a timestamp of 1033 is written as 33.
     */
    private var firstTimestamp = 0
    /**
     * Only failed sets this, and nothing here clears it. After one failure, every later
     * prepareScanForZipping on this instance skips the file reports.
     */
    private var savingFailed = false

    fun setMaxIndex(index: Int) {
        maxIndex = index
    }

    fun setFirstTimestamp(timestamp: Int) {
        firstTimestamp = timestamp
    }

    fun writeArkitData(oStream: OutputStream, frameDataArray: JSONArray, depthTimestamps: List<Int>?,
                       hasDepthFrames: Boolean, autoZipping: Boolean, context: Context, phoneMarketName: String,
                       sdkVersionName: String, spaceLabelsArray: JSONArray?, locationPointsArray: JSONArray?,
                       percentageText: TextView, framesToArkit: Int, dataVersion: Int, feedbackEvents: JSONArray?,
                       trueNorth: TrueNorth, speechRecognitionEnabled: Boolean, locationServices: String,
                       scanLogs: JSONArray?) {
        val fragment = cubiCapture?.get()
        // With auto-zipping, writing is the first half of the progress; code 7 shows 100%.
        val share = if (autoZipping) 50 else 100
        val frames = JSONArray()
        var shown = -1
        for (i in 0 until framesToArkit) {
            frames.put(frameDataArray.get(i))
            // Integer division spreads the share over the frames. With auto-zipping and 75 frames,
            // frame 1 gives 1*50/75 = 0 and frame 75 gives 50. framesToArkit must not exceed
            // frameDataArray's length, since get then throws a JSONException, which is not an
            // IOException.
            val percent = (i + 1) * share / framesToArkit
            // Posting only on a change keeps UI posts to at most share + 1. Because shown starts
            // at -1, the first value always posts.
            if (percent != shown) {
                shown = percent
                fragment?.runActionOnUiThread { percentageText.text = "$percent%" }
            }
        }
        val depth = JSONArray()
        depthTimestamps?.take(maxIndex + 1)?.forEach { depth.put(it - firstTimestamp) }
        // org.json drops a key when put is given null, so JSONObject.NULL keeps the app fields
        // present. Absent arrays become empty ones, so every key is always written.
        val json = JSONObject().put("dataVersion", dataVersion).put("sdkVersion", sdkVersionName)
            .put("appPackage", context.packageName).put("appVersion", fragment?.appVersion ?: JSONObject.NULL)
            .put("appBuild", fragment?.appBuild ?: JSONObject.NULL).put("phoneModel", phoneMarketName)
            .put("propertyType", fragment?.propertyType?.name ?: JSONObject.NULL).put("autoZipping", autoZipping)
            .put("trueNorth", trueNorth.name).put("speechRecognitionEnabled", speechRecognitionEnabled)
            .put("locationServices", locationServices).put("hasDepthFrames", hasDepthFrames)
            .put("frameCount", framesToArkit).put("frames", frames).put("depthTimestamps", depth)
            .put("spaceLabels", spaceLabelsArray ?: JSONArray()).put("locationPoints", locationPointsArray ?: JSONArray())
            .put("feedbackEvents", feedbackEvents ?: JSONArray()).put("scanLogs", scanLogs ?: JSONArray())
        try {
            // Statuses still join the scan log while it is written out.
            val text = synchronized(scanLogs ?: json) { json.toString() }
            // use closes the writer, and with it oStream, even when writing throws; Kotlin's
            // bufferedWriter writes UTF-8.
            oStream.bufferedWriter().use { it.write(text) }
        } catch (e: IOException) {
            failed(e)
        }
    }

    fun prepareScanForZipping(hasDepthFrames: Boolean, orderInfo: String, scanFolder: File, suite: String,
                              autoZipping: Boolean) {
        try {
            // Trimming and collapsing runs of spaces turns "Main Street 1  Town" into "Main Street
            // 1 Town"; tabs are left as they are.
            val address = JSONObject().put("address", orderInfo.trim().replace(Regex(" +"), " ")).put("suite", suite)
            File(scanFolder, "address.json").writeText(address.toString(4))
        } catch (e: IOException) {
            failed(e)
        }
        // Removed before zipping, so the depth file is not zipped; a missing file is ignored.
        if (!hasDepthFrames) {
            File(scanFolder, "allDepthFrames.bin").delete()
        }
        // A failed address write or an earlier failed writeArkitData suppresses the file and
        // saving reports, but SCAN_ENDED below is still sent.
        if (!savingFailed) {
            statusUpdate?.sendFile(1, scanFolder)
            statusUpdate?.sendStatusUpdate(StatusCode.SAVING_COMPLETED)
            if (autoZipping) {
                try {
                    val zip = getZipFile(scanFolder.path)
                    statusUpdate?.sendFile(2, zip)
                    statusUpdate?.sendStatusUpdate(StatusCode.ZIPPING_FINISHED)
                    listener?.getZippingStatus(StatusCode.ZIPPING_FINISHED.code)
                } catch (e: IOException) {
                    statusUpdate?.sendStatusUpdate(StatusCode.ZIPPING_FAILED.code,
                        "${StatusCode.ZIPPING_FAILED.description} $e", LogLevel.ERROR)
                    listener?.getZippingStatus(StatusCode.ZIPPING_FAILED.code)
                }
            }
        }
        statusUpdate?.sendStatusUpdate(StatusCode.SCAN_ENDED)
    }

    private fun failed(e: IOException) {
        savingFailed = true
        statusUpdate?.sendStatusUpdate(StatusCode.SAVING_FAILED.code, "${StatusCode.SAVING_FAILED.description} $e",
            LogLevel.ERROR)
    }

    /** Zips the folder's files into <folder>.zip beside it. */
    fun getZipFile(scanFolderPath: String): File {
        val folder = File(scanFolderPath)
        // Placing the zip beside the folder keeps it out of its own walk. An existing file of that
        // name is overwritten.
        val zip = File(folder.parentFile, folder.name + ".zip")
        // Closing the stream through use finishes the archive. Files in subfolders get entries
        // named by their path relative to the folder.
        ZipOutputStream(zip.outputStream().buffered()).use { out ->
            folder.walkTopDown().filter { it.isFile }.forEach { file ->
                out.putNextEntry(ZipEntry(file.relativeTo(folder).path))
                file.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
        return zip
    }
}
