/* The statuses of one recording, with their time and frame, written to scanLog.json beside the scan. */
package cubi.casa.cubicapture

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException

class ScanLog(private val statusUpdate: StatusUpdate?) {
    val scanLogs = JSONArray()

    fun addLog(code: Int, description: String, logLevel: LogLevel, time: Float, frameIndex: Int) {
        // Locked on the array because statuses also arrive off the main thread, for example from
        // the encode thread through encoderFailed.
        synchronized(scanLogs) {
            scanLogs.put(JSONObject().put("code", code).put("description", description)
                .put("level", logLevel.name).put("time", time.toDouble()).put("frameIndex", frameIndex))
        }
    }

    fun writeScanLogJson(scanFolder: File?) {
        try {
            // Serialized under the same lock, so a status added meanwhile can't change the array
            // mid-write. A write error is reported as 66 and not thrown.
            File(scanFolder, "scanLog.json").writeText(synchronized(scanLogs) { scanLogs.toString(4) })
        } catch (e: IOException) {
            statusUpdate?.sendStatusUpdate(StatusCode.SAVING_FAILED.code, "Scan log not written: ${e.message}", LogLevel.ERROR)
        }
    }
}
