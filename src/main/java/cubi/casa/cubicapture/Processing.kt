package cubi.casa.cubicapture

import android.media.Image
import com.google.ar.core.Camera
import org.json.JSONArray
import java.io.File
import java.lang.ref.WeakReference

class Processing(private val cubiCapture: WeakReference<CubiCapture>, private val listener: ProcessingListener) {
    interface ProcessingListener {
        fun getProcessingStatus(code: Int)
    }

    val frameDataArray = JSONArray()
    var framesToArkit = 0
        private set

    fun setStatusUpdate(statusUpdate: StatusUpdate?) {}
    fun startEncoder(path: String, width: Int, height: Int) {}
    fun processImage(image: Image, camera: Camera, frameIndex: Int, frameTimestamp: Int, orientationName: String) {}
    fun encode() {}
    fun stopEncoder() {}
    fun setEnoughData(enoughData: Boolean) {}
    fun getEnoughData(): Boolean = TODO()
    fun setFinishedRecording(finished: Boolean) {}
    fun getErrorShutdown(): Boolean = TODO()
    fun errorShutdown(scanFolder: File?, depthCamera: DepthCamera?) {}
}
