/*
 * A Camera2 DEPTH16 stream beside ARCore's camera. Recording, frames from the first colour frame on
 * go to allDepthFrames.bin, their times (ms) to depthTimestamps. No frame in NO_DEPTH_MILLIS is reported.
 */
package cubi.casa.cubicapture

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics as Characteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

/**
 * openCamera schedules noDepthCheck this long ahead; it reports only if no depth image has arrived
 * by then.
 */
private const val NO_DEPTH_MILLIS = 3000L

/** The back camera that gives depth, if any. */
fun getDepthCameraId(context: Context): String? {
    val manager = context.getSystemService(CameraManager::class.java)
    return manager.cameraIdList.firstOrNull {
        manager.getCameraCharacteristics(it).run {
            // !! needs every camera to report its capability list.
            val capabilities = get(Characteristics.REQUEST_AVAILABLE_CAPABILITIES)!!
            get(Characteristics.LENS_FACING) == Characteristics.LENS_FACING_BACK &&
                Characteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT in capabilities
        }
    }
}

/**
 * Calls run in this order: openCamera, then setOutputFolder before startRecording, and closeCamera
 * last. Images reach addFrame on the "depth" thread, and noDepthCheck runs on the main thread.
 */
class DepthCamera(private val context: Context, private val listener: DepthFrameAvailableListener.DepthStateListener) {
    /**
     * Volatile because addFrame sets it on the camera thread and noDepthCheck reads it on the main
     * thread.
     */
    @Volatile var depthReady = false
        private set
    /**
     * One entry in milliseconds for each frame written, in the same order as the frames in the
     * file.
     */
    val depthTimestamps = ArrayList<Int>()
    var depthWidth = 0
        private set
    var depthHeight = 0
        private set
    private val mainHandler = Handler(Looper.getMainLooper())
    private val noDepthCheck = Runnable { if (!depthReady) listener.getDepthStatus() }
    private var thread: HandlerThread? = null
    private var camera: CameraDevice? = null
    private var reader: ImageReader? = null
    private var outputFolder: File? = null
    @Volatile private var output: FileOutputStream? = null
    /**
     * Frames with an earlier time in milliseconds are dropped even while recording.
     */
    private var firstTimestamp = 0

    fun openCamera() {
        val manager = context.getSystemService(CameraManager::class.java)
        // !! needs a depth camera, so callers must know that getDepthCameraId finds one.
        val id = getDepthCameraId(context)!!
        // Takes the largest DEPTH16 size by pixel count; between 640x480 and 320x240, 640x480
        // wins.
        val size = manager.getCameraCharacteristics(id).get(Characteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            .getOutputSizes(ImageFormat.DEPTH16).maxBy { it.width * it.height }
        depthWidth = size.width
        depthHeight = size.height
        // The camera callbacks, the session's requests and the image listener all run on this one
        // thread.
        val handler = Handler(HandlerThread("depth").also { thread = it; it.start() }.looper)
        // At most four DEPTH16 images can be held at once.
        val reader = ImageReader.newInstance(depthWidth, depthHeight, ImageFormat.DEPTH16, 4)
        reader.setOnImageAvailableListener(DepthFrameAvailableListener(this), handler)
        this.reader = reader
        manager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) {
                camera = device
                device.createCaptureSession(listOf(reader.surface), object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        camera ?: return // closed meanwhile
                        val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                        request.addTarget(reader.surface)
                        session.setRepeatingRequest(request.build(), null, handler)
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {}
                }, handler)
            }

            override fun onDisconnected(device: CameraDevice) = device.close()
            override fun onError(device: CameraDevice, error: Int) = device.close()
        }, handler)
        // The check is armed even if the camera never opens, so getDepthStatus then fires after 3
        // s.
        mainHandler.postDelayed(noDepthCheck, NO_DEPTH_MILLIS)
    }

    /** after the frames queued on the camera's thread */
    fun closeCamera() {
        // Cancels the pending no-depth report first, so it is not sent after closing.
        mainHandler.removeCallbacks(noDepthCheck)
        // Clearing thread makes a second call, or a call without openCamera, do nothing beyond
        // cancelling the check.
        val thread = thread ?: return
        this.thread = null
        // Posted to the camera's own thread, the close runs after the images already queued there.
        // No addFrame then writes to a closed stream, and quitSafely still lets this post run.
        Handler(thread.looper).post {
            camera?.close()
            camera = null
            reader?.close()
            output?.close()
            output = null
        }
        thread.quitSafely()
    }

    fun setOutputFolder(folder: File) {
        outputFolder = folder
    }

    fun startRecording(firstColorTimestamp: Int) {
        firstTimestamp = firstColorTimestamp
        // Creates or overwrites allDepthFrames.bin in the folder that setOutputFolder set. From
        // then on, addFrame writes the frames that pass its time check.
        output = FileOutputStream(File(outputFolder, "allDepthFrames.bin"))
    }

    /** One DEPTH16 image, on the camera's thread. */
    internal fun addFrame(bytes: ByteBuffer, timestampNanos: Long) {
        // Set for any image, recording or not, so the no-depth check stays quiet once the stream
        // works.
        depthReady = true
        // Nanoseconds are cut to whole milliseconds, so 5_123_456_789 becomes 5123.
        val millis = (timestampNanos / 1_000_000).toInt()
        // Read once, so the null check and the write use the same stream.
        val output = output
        if (output != null && millis >= firstTimestamp) {
            // Writes the buffer's remaining bytes with no header, one frame after another.
            output.channel.write(bytes)
            depthTimestamps.add(millis)
        }
    }
}
