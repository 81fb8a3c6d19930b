package cubi.casa.cubicapture

import android.content.Context
import java.io.File

fun getDepthCameraId(context: Context): String? = null

class DepthCamera(private val context: Context, private val listener: DepthFrameAvailableListener.DepthStateListener) {
    var depthReady = false
        private set
    val depthTimestamps = ArrayList<Int>()
    var depthWidth = 0
        private set
    var depthHeight = 0
        private set

    fun openCamera() {}
    fun closeCamera() {}
    fun setOutputFolder(folder: File) {}
    fun startRecording(firstColorTimestamp: Int) {}
}
