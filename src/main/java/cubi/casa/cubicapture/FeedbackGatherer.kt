/*
 * The guidance events of one recording (warnings that showed, with the frame they showed at),
 * written to feedback.json beside the scan.
 */
package cubi.casa.cubicapture

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException

class FeedbackGatherer(private val statusUpdate: StatusUpdate?) {
    val events = JSONArray()

    fun addEvent(event: String, frameIndex: Int) {
        synchronized(events) { events.put(JSONObject().put("event", event).put("frameIndex", frameIndex)) }
    }

    fun writeFeedbackJson(scanFolder: File?, frameIndex: Int) {
        val feedback = JSONObject().put("frames", frameIndex + 1)
        synchronized(events) { feedback.put("events", events) }
        try {
            File(scanFolder, "feedback.json").writeText(feedback.toString(4))
        } catch (e: IOException) {
            statusUpdate?.sendStatusUpdate(StatusCode.SAVING_FAILED.code, "Feedback not written: ${e.message}", LogLevel.ERROR)
        }
    }
}
