/*
 * Turns the recorded camera images into video.mp4. processImage copies each image through
 * bytes-lib into the encoder's NV12 layout and queues it with its frame data; encode() starts the
 * thread that feeds the queue, in frame order, to an H.264 MediaCodec whose output a MediaMuxer
 * writes. The listener hears 1 (save) once recording is finished with enough data and the queue is
 * empty, or 2 (shut down) after an encoder failure. errorShutdown ends an unsaved scan, once.
 */
package cubi.casa.cubicapture

import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import com.google.ar.core.Camera
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Passed to createVideoFormat and createEncoderByType, so the format and the encoder always name
 * the same codec type.
 */
private const val MIME = "video/avc"
/**
 * Each dequeue call waits up to 10 ms, and drainOutput waits this long only at end of stream.
 */
private const val TIMEOUT_MICROS = 10_000L

class Processing(private val cubiCapture: WeakReference<CubiCapture>, private val listener: ProcessingListener) {
    interface ProcessingListener {
        fun getProcessingStatus(code: Int)
    }

    /**
     * The queue is ordered by index, and micros becomes the sample's presentation time in the
     * video.
     */
    private class QueuedFrame(val index: Int, val micros: Long, val bytes: ByteArray, val data: JSONObject)

    /**
     * Holds only frames whose image the encoder accepted, in encode order, so it lines up with the
     * video. framesToArkit counts the same frames.
     */
    val frameDataArray = JSONArray()
    var framesToArkit = 0
        private set
    private var statusUpdate: StatusUpdate? = null
    /**
     * Ordered by frame index, so frames 5 and 4 queued in that order are encoded as 4 then 5 if
     * both are queued before the thread polls. The 16 is only the initial capacity; the queue
     * grows as needed.
     */
    private val queue = PriorityBlockingQueue<QueuedFrame>(16, compareBy { it.index })
    private var codec: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    /**
     * Stays -1 until the codec reports its output format. Samples are written, and the muxer is
     * stopped, only once it is set.
     */
    private var track = -1
    /**
     * Both flags are written by the capture and read by the encode thread, hence volatile.
     */
    @Volatile private var enoughData = false
    @Volatile private var finishedRecording = false
    /**
     * getAndSet lets only the first errorShutdown call do the shutdown, even when two threads
     * race.
     */
    private val shutDown = AtomicBoolean(false)

    /** bytes-lib: the planes, with their strides, into [out] as NV12. */
    private external fun copyPlanes(y: ByteBuffer, u: ByteBuffer, v: ByteBuffer, yRowStride: Int, uvRowStride: Int,
                                    uvPixelStride: Int, width: Int, height: Int, out: ByteArray)

    fun setStatusUpdate(statusUpdate: StatusUpdate?) {
        this.statusUpdate = statusUpdate
    }

    /**
     * Shares this object's lock with encodeFrame and stopEncoder, so codec and muxer are never
     * swapped while a frame is being encoded.
     */
    @Synchronized
    fun startEncoder(path: String, width: Int, height: Int) {
        try {
            val format = MediaFormat.createVideoFormat(MIME, width, height)
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
            // Four bits per pixel per second: 1920x1080 gives 8,294,400 bit/s.
            format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4)
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 10) // frames are at least 95 ms apart
            // One key frame per second of video.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            codec = MediaCodec.createEncoderByType(MIME).apply {
                configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }
            // The muxer is created here but started only in drainOutput, once the codec's output
            // format is known.
            muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (e: Exception) {
            // On any failure, status 64 is sent and the listener hears 2. codec may stay null, and
            // then encodeFrame returns false.
            encoderFailed(e)
        }
    }

    fun processImage(image: Image, camera: Camera, frameIndex: Int, frameTimestamp: Int, orientationName: String) {
        // Destructuring needs at least three planes: Y, U and V.
        val (y, u, v) = image.planes
        // NV12 has a full Y plane plus interleaved UV at half size. For 640x480 that is 307,200 +
        // 153,600 = 460,800 bytes.
        val bytes = ByteArray(image.width * image.height * 3 / 2)
        copyPlanes(y.buffer, u.buffer, v.buffer, y.rowStride, u.rowStride, u.pixelStride, image.width, image.height, bytes)
        val pose = camera.pose
        val data = JSONObject().put("frameIndex", frameIndex).put("timestamp", frameTimestamp)
            .put("translation", JSONArray(pose.translation)).put("rotation", JSONArray(pose.rotationQuaternion))
            .put("orientation", orientationName)
        // Multiplying as a Long keeps large timestamps from overflowing Int, and turns the frame
        // timestamp into the encoder's microseconds.
        queue.put(QueuedFrame(frameIndex, frameTimestamp * 1000L, bytes, data))
    }

    fun encode() {
        Thread {
            while (true) {
                // The 50 ms poll lets the loop notice finishedRecording. It leaves only when the
                // queue is empty and recording has finished.
                val frame = queue.poll(50, TimeUnit.MILLISECONDS)
                if (frame != null) {
                    // After an encoder failure the thread ends without reporting 1. encoderFailed
                    // has already sent 2.
                    if (!encodeFrame(frame)) return@Thread
                } else if (finishedRecording) {
                    break
                }
            }
            // Save is requested only if the scan has enough data and errorShutdown has not run.
            if (enoughData && !shutDown.get()) {
                listener.getProcessingStatus(1)
            }
        }.start()
    }

    /** False once the encoder is gone. */
    @Synchronized
    private fun encodeFrame(frame: QueuedFrame): Boolean {
        // The codec is null after stopEncoder or an earlier failure, which ends the encode thread.
        val codec = codec ?: return false
        try {
            var index = codec.dequeueInputBuffer(TIMEOUT_MICROS)
            // No free input buffer: draining output frees buffers, then the dequeue is retried,
            // for as long as it takes.
            while (index < 0) {
                drainOutput(codec, false)
                index = codec.dequeueInputBuffer(TIMEOUT_MICROS)
            }
            // A buffer smaller than the frame throws here, and the catch below treats that as an
            // encoder failure.
            codec.getInputBuffer(index)!!.put(frame.bytes)
            codec.queueInputBuffer(index, 0, frame.bytes.size, frame.micros, 0)
            // The frame's data is recorded only after its image is queued, so a frame that failed
            // is not in the array.
            synchronized(frameDataArray) { frameDataArray.put(frame.data) }
            framesToArkit++
            drainOutput(codec, false)
            return true
        } catch (e: Exception) {
            // Set to null before releasing, so a later stopEncoder or encodeFrame finds no codec.
            this.codec = null
            codec.release()
            muxer?.release()
            muxer = null
            encoderFailed(e)
            return false
        }
    }

    private fun drainOutput(codec: MediaCodec, endOfStream: Boolean) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            // During recording the call does not block. At end of stream each dequeue waits up to
            // 10 ms.
            val index = codec.dequeueOutputBuffer(info, if (endOfStream) TIMEOUT_MICROS else 0)
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format arrives before the first encoded sample, so the track is added and
                // the muxer started exactly when data can follow.
                track = muxer!!.addTrack(codec.outputFormat)
                muxer!!.start()
            } else if (index >= 0) {
                // Config buffers are left out because the muxer gets them through the format.
                // Empty buffers, and buffers before the track exists, are skipped too.
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0 && track >= 0) {
                    muxer!!.writeSampleData(track, codec.getOutputBuffer(index)!!, info)
                }
                codec.releaseOutputBuffer(index, false)
                // The end-of-stream buffer is the last one, so draining stops there.
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            } else {
                // Any other negative index, such as try-again-later, ends this drain.
                return
            }
        }
    }

    private fun encoderFailed(e: Exception) {
        statusUpdate?.sendStatusUpdate(StatusCode.ENCODER_FAILED.code, "${StatusCode.ENCODER_FAILED.description} $e",
            LogLevel.ERROR)
        // 2 tells the listener to shut the scan down.
        listener.getProcessingStatus(2)
    }

    /** Ends the stream, writes what is left and releases the codec and the muxer. */
    @Synchronized
    fun stopEncoder() {
        // A second call finds codec null and does nothing.
        val codec = codec ?: return
        this.codec = null
        // If no input buffer frees within 10 ms, end of stream is not queued and the remaining
        // output is not drained.
        val index = codec.dequeueInputBuffer(TIMEOUT_MICROS)
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drainOutput(codec, true)
        }
        codec.stop()
        codec.release()
        // Only a started muxer is stopped. A track index of 0 or more means start() was called in
        // drainOutput.
        if (track >= 0) muxer?.stop()
        muxer?.release()
        muxer = null
    }

    fun setEnoughData(enoughData: Boolean) {
        this.enoughData = enoughData
    }

    fun getEnoughData(): Boolean = enoughData

    fun setFinishedRecording(finished: Boolean) {
        finishedRecording = finished
    }

    fun getErrorShutdown(): Boolean = shutDown.get()

    /** Ends a scan that is not saved: encoder and depth off, the partial folder gone, then 19 or 5. */
    fun errorShutdown(scanFolder: File?, depthCamera: DepthCamera?) {
        // Every call after the first returns here.
        if (shutDown.getAndSet(true)) return
        stopEncoder()
        depthCamera?.closeCamera()
        scanFolder?.deleteRecursively()
        // Back button pressed: 19 (canceled). Otherwise: 5 (scan ended).
        statusUpdate?.sendStatusUpdate(
            if (cubiCapture.get()?.backButtonPressed == true) StatusCode.CANCELED else StatusCode.SCAN_ENDED)
    }
}
