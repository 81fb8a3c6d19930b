/* Hands each DEPTH16 image of the depth camera's ImageReader to its DepthCamera. */
package cubi.casa.cubicapture

import android.media.ImageReader

class DepthFrameAvailableListener(private val depthCamera: DepthCamera) : ImageReader.OnImageAvailableListener {
    interface DepthStateListener {
        fun getDepthStatus()
    }

    override fun onImageAvailable(reader: ImageReader) {
        reader.acquireNextImage()?.use { depthCamera.addFrame(it.planes[0].buffer, it.timestamp) }
    }
}
