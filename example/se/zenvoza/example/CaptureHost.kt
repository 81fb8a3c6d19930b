/*
 * The device's and the user's part of a capture under Robolectric: granted permissions, an
 * encoder with frame-size buffers, the GL thread's renderer calls, and the taps. The example host
 * and the tests start a scan through it as React Native would, with ScanActivity's intent.
 */
package se.zenvoza.example

import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import com.google.ar.core.Session
import cubi.casa.cubicapture.CubiCapture
import cubi.casa.cubicapture.ReversedSeekBar
import cubi.casa.cubicapture.SpeechRecognition
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaCodec
import se.zenvoza.R
import se.zenvoza.cubicasa.ScanActivity
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class CaptureHost(vararg permissions: String, speechRecEnabled: Boolean = false, orderInfo: Array<String>? = null) {
    val application = RuntimeEnvironment.getApplication() as ExampleApplication
    val controller: ActivityController<ScanActivity>
    val capture: CubiCapture
    val gl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    init {
        shadowOf(application).grantPermissions(*permissions)
        // The device's H.264 encoder, with buffers that hold a whole YUV frame of the stand-in's size
        val frameBytes = 160 * 120 * 3 / 2
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(frameBytes, frameBytes) { input, output ->
            output.put(input)
        })
        resetDevice()
        if (speechRecEnabled) { // the device's speech recognition service
            val service = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "speech.Service" } }
            shadowOf(application.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), service)
        }
        val intent = Intent(application, ScanActivity::class.java).putExtra("speechRecEnabled", speechRecEnabled)
        orderInfo?.let { intent.putExtra("orderInfo", it) }
        controller = Robolectric.buildActivity(ScanActivity::class.java, intent).setup()
        application.reactContext.onHostResume(controller.get())
        capture = controller.get().supportFragmentManager.findFragmentById(R.id.cubiFragment) as CubiCapture
        capture.onSurfaceCreated(gl, object : EGLConfig() {})
        capture.onSurfaceChanged(gl, 1600, 720)
    }

    val speech get() = capture.childFragmentManager.findFragmentById(R.id.speechRecognitionUi) as SpeechRecognition

    fun <T : View> speechView(id: Int): T = speech.requireView().findViewById(id)

    /** A touch on the record control's thumb, at its right end, released at [toX]: a tap, or a slide to the left. */
    fun touchRecordControl(toX: Float? = null) {
        val seekBar = speechView<ReversedSeekBar>(R.id.seekBar)
        val thumbX = seekBar.width - 28f
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to thumbX, MotionEvent.ACTION_MOVE to (toX ?: thumbX),
                MotionEvent.ACTION_UP to (toX ?: thumbX))) {
            seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, seekBar.height / 2f, 0))
        }
    }

    /** The speech service's alternatives for what the user said. */
    fun hear(vararg phrases: String) = shadowOf(speech.speechRecognizer).triggerOnResults(
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*phrases)) })

    /** The GL thread's passes: one update of the stand-in's session each, 1/30 s apart. */
    fun drawFrames(count: Int) {
        repeat(count) {
            capture.onDrawFrame(gl)
            idle()
        }
    }

    /**
     * Lets the frame threads and the encoder work, then runs what they posted to the main thread;
     * an activity that finished is then stopped and destroyed, as the system would.
     */
    fun idle(millis: Long = 5) {
        Thread.sleep(millis)
        shadowOf(Looper.getMainLooper()).idle()
        if (controller.get().isFinishing && !controller.get().isDestroyed) {
            controller.pause().stop().destroy()
        }
    }

    /** Waits until JavaScript has received [count] events or the time is up. */
    fun awaitEvents(count: Int, timeoutMillis: Long = 20_000): List<String> {
        val end = System.currentTimeMillis() + timeoutMillis
        while (application.events.size < count && System.currentTimeMillis() < end) {
            idle(20)
        }
        return application.events
    }

    companion object {
        /** The stand-in device held level in landscape, walking forward with tracking. */
        fun resetDevice() {
            Session.simulatedPitchDegrees = 0f
            Session.simulatedRollDegrees = 0f
            Session.simulatedForwardSpeed = 0.4f
            Session.simulatedSidewaysSpeed = 0f
            Session.simulatedTrackingLost = false
            Session.simulatedJumpMeters = 0f
        }
    }
}
