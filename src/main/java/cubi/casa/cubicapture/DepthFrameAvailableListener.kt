package cubi.casa.cubicapture

import android.media.ImageReader

class DepthFrameAvailableListener : ImageReader.OnImageAvailableListener {
    interface DepthStateListener {
        fun getDepthStatus()
    }

    override fun onImageAvailable(reader: ImageReader) {}
}
