/*
 * Hosts an ARCore room capture inside a fragment. It renders the camera feed through a
 * GLSurfaceView and samples frames at least 95 ms apart. While recording, it hands each sampled
 * camera image to Processing on its own thread, alongside orientation, tracking, drift,
 * fast-movement and sideways-walk checks. The fragment lifecycle drives setup: onAttach stores the
 * context, onCreateView builds the views and the warning and processing helpers, onActivityCreated
 * wires them to the StatusUpdate made by registerCallback, and onResume creates or resumes the
 * session. Record clicks move the recording through three states, and helper callbacks then either
 * call saveFiles, which writes the JSON outputs and hands the scan to Zipping, or end the scan
 * through errorShutdown.
 */
package cubi.casa.cubicapture

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.Image
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.ar.core.Camera
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.exceptions.DeadlineExceededException
import com.google.ar.core.exceptions.FatalException
import com.google.ar.core.exceptions.NotYetAvailableException
import com.google.ar.core.exceptions.ResourceExhaustedException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableException
import com.jaredrummler.android.device.DeviceName
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.util.EnumSet
import java.util.concurrent.TimeUnit
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs

class CubiCapture : Fragment(), GLSurfaceView.Renderer,
    DepthFrameAvailableListener.DepthStateListener, SpeechRecognition.SpeechRecognitionListener,
    Processing.ProcessingListener, WarningUtils.WarningUtilsListener, Zipping.ZippingListener,
    AzimuthDetection.AzimuthListener, StatusUpdateListener {
    /**
     * Timestamp in nanoseconds of the latest frame at the moment recording started; getTime
     * measures elapsed time from here.
     */
    private var frameTimeStart: Long = 0
    /**
     * Latest ARCore frame timestamp in nanoseconds, written on the UI thread on every render pass.
     */
    private var frameTime: Long = 0
    /**
     * Millisecond timestamp of the first recorded camera image. Later images are stored relative
     * to it, and depth recording is started with it.
     */
    private var firstRecordedFrameTime = 0
    /**
     * Counts sampled frames handled while recording, because onUpdateFrame returns before the
     * increment when not recording. The modulo checks use it to run work every 5th, 10th or 50th
     * update.
     */
    private var onUpdateFrames = 0
    /**
     * Millisecond time of the last sampled frame, compared with MILLIS_THRESHOLD to space frames
     * out.
     */
    private var lastFrameTime = 0
    private var mCallback: CubiEventListener? = null
    private lateinit var appContext: Context
    private var capture: ConstraintLayout? = null
    private var buttonBack: ConstraintLayout? = null
    private lateinit var buttonBackText : TextView
    var backButtonPressed = false
    private var savingView: ConstraintLayout? = null
    private var scanningView: ConstraintLayout? = null
    private var surfaceView: GLSurfaceView? = null
    private var statusBorder: ImageView? = null
    lateinit var statusText: TextView
    private var textTimer: TextView? = null
    private var percentageText: TextView? = null
    private var warningLayout: ViewFlipper? = null
    private var reminderView: ConstraintLayout? = null
    private var processing: Processing? = null
    private var zipping: Zipping? = null
    private var sidewaysWalkDetection: SidewaysWalkDetection? = null
    private var azimuthDetection: AzimuthDetection? = null
    private var fastMovementDetection: FastMovementDetection? = null
    private var driftDetection: DriftDetection? = null
    private var speechRecognition: SpeechRecognition? = null
    private var warningUtils: WarningUtils? = null
    private var reminderHandler: ReminderHandler? = null
    private var scanLog: ScanLog? = null
    private var scanTimer: ScanTimer? = null
    private var thermalState: ThermalState? = null
    private var feedbackGatherer: FeedbackGatherer? = null
    private var statusUpdate: StatusUpdate? = null

    /**
     * Null until createSession succeeds, and null again after releaseObjects closes it;
     * onDrawFrame and pauseSession test it before use.
     */
    private var session: Session? = null
    private var scanFolder: File? = null
    /**
     * Set before a permission dialog so that the onPause the dialog causes leaves the session
     * running; onPause clears it every time.
     */
    private var skipPause = false
    /**
     * Keeps startUp to a single run even if onCreateView runs again for this instance.
     */
    private var startUpCalled = false
    private val sdkVersionName = "2.6.3"
    private val dataVersion = 2
    /**
     * Empty until the first recorded image fills both arrays from the camera's image intrinsics.
     */
    private var focalLengthToIntrinsics = FloatArray(0)
    private var centreToIntrinsics = FloatArray(0)

    /**
     * Defaults, replaced in createSession by the image size of the chosen camera config.
     */
    private var RGB_WIDTH = 640
    private var RGB_HEIGHT = 480
    /**
     * Defaults that stay in intrinsics.json unless depth frames were recorded, in which case
     * printCameraIntrinsics replaces them with the depth camera's size.
     */
    private var DEPTH_WIDTH = 240
    private var DEPTH_HEIGHT = 180
    private val phoneMarketName = DeviceName.getDeviceName()

    // Depth camera specific objects
    private var depthCamera: DepthCamera? = null
    private var depthCameraId: String? = null
    /**
     * True only on the listed devices that report a depth camera id. It is cleared whenever the
     * depth stream is dropped.
     */
    private var depthCapable = false

    // Constants
    private val MILLIS_THRESHOLD = 95 // min ms between frames to allow frame to be used by the app
    private val RECORDING = 1
    private val NOT_RECORDING = 0
    private val FINISHED_RECORDING = 2
    /**
     * Moves NOT_RECORDING to RECORDING to FINISHED_RECORDING on record clicks and is never set
     * back.
     */
    private var recordingState = NOT_RECORDING
    /**
     * Starts at -1 so that the first recorded image, after the increment, gets index 0.
     */
    @Volatile private var frameIndex = -1 // frame count shared by all scan activities
    /**
     * True until the first onResume, so the first resume performs session setup; onStop sets it
     * again.
     */
    private var stopped = true

    // user-provided data
    private var streetString = ""
    private var numberString = ""
    private var suiteString = ""
    private var cityString = ""
    private var stateString = ""
    private var countryString = ""
    private var postalCodeString = ""

    private val backgroundRenderer = BackgroundRenderer()
    private var displayRotationHelper: DisplayRotationHelper? = null

    var scanFolderName = ""
    var allScansFolder: File? = null
    var appVersion: String? = null
    var appBuild: Int? = null
    var propertyType: PropertyType? = null
    var trueNorth = TrueNorth.ENABLED_AND_REQUEST
    var speechRecognitionEnabled = true
    var requestLocationServices = false
    var matchHintLabelWidth = true
    private var autoZipping = true
    private var timerEnabled = true
    private var warningSound = R.raw.warning_sound
    /**
     * Matched in onRequestPermissionsResult to recognise the reply to the location request.
     */
    private val locationRequestCode = 1234
    /**
     * Bound to the main looper; releaseObjects clears any callbacks queued on it.
     */
    private val backButtonHandler = Handler(Looper.getMainLooper())

    public override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stored here because onCreate and all later setup read it.
        appContext = context
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads appContext, so it relies on onAttach having run first.
        displayRotationHelper = DisplayRotationHelper( /*context=*/appContext)
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view : View = inflater.inflate(R.layout.capture_layout, container, false)

        capture = view.findViewById(R.id.captureLayout)
        surfaceView = view.findViewById(R.id.surfaceView)
        statusBorder = view.findViewById(R.id.statusBorder)
        statusText = view.findViewById(R.id.statusText)
        textTimer = view.findViewById(R.id.textTimer)
        buttonBack = view.findViewById(R.id.buttonBack)
        buttonBackText = view.findViewById(R.id.buttonBackText)
        savingView = view.findViewById(R.id.savingView)
        scanningView = view.findViewById(R.id.scanningView)
        percentageText = view.findViewById(R.id.percentageText)
        warningLayout = view.findViewById(R.id.warningLayout)
        reminderView = view.findViewById(R.id.reminderView)
        // The speech recognition UI is a child fragment declared in the layout; the cast throws if
        // that id holds a fragment of another type.
        speechRecognition = childFragmentManager.findFragmentById(R.id.speechRecognitionUi) as SpeechRecognition
        // warningUtils must exist before startUp runs below, because setWarningSound does nothing
        // while it is null.
        warningUtils = WarningUtils(WeakReference(this), speechRecognition, this,
            warningLayout!!, statusBorder!!)
        processing = Processing(WeakReference(this), this)

        // Surface view setup
        surfaceView!!.preserveEGLContextOnPause = true
        // The background renderer draws with OpenGL ES 2.0. The config asks for 8-bit RGBA, a
        // 16-bit depth buffer and no stencil.
        surfaceView!!.setEGLContextClientVersion(2)
        surfaceView!!.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        surfaceView!!.setRenderer(this)
        // Continuous rendering makes onDrawFrame pull a new ARCore frame on every pass of the GL
        // thread.
        surfaceView!!.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        surfaceView!!.setWillNotDraw(false)
        if (!startUpCalled) {
            startUp()
            startUpCalled = true
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // statusUpdate is non-null only after registerCallback has run, so the host must register
        // before this point or these helpers receive null.
        speechRecognition?.useSpeechRecognition = speechRecognitionEnabled
        speechRecognition?.initialize(appContext, this, statusUpdate)
        warningUtils?.initWarningTexts(appContext.resources)
        warningUtils?.setStatusUpdate(statusUpdate)
        warningUtils?.setAppContext(appContext)
        processing?.setStatusUpdate(statusUpdate)
        fastMovementDetection = FastMovementDetection(appContext, statusUpdate, WeakReference(warningUtils))
        // A reminder is needed whenever location must be asked for, either for true north or for
        // location services.
        val locationActionNeeded = trueNorth == TrueNorth.ENABLED_AND_REQUEST || requestLocationServices
        if (speechRecognitionEnabled || locationActionNeeded) {
            reminderHandler = ReminderHandler(appContext, statusUpdate, reminderView!!,
                trueNorth, requestLocationServices, speechRecognitionEnabled)
            if (locationActionNeeded) {
                warningUtils?.setReminderHandler(reminderHandler)
            }
            if (speechRecognitionEnabled) {
                speechRecognition?.reminderHandler = reminderHandler
            }
        }
        if (allScansFolder != null) {
            // Reports the remaining storage as minutes of scanning before any recording starts;
            // frameIndex is still -1 here, so it counts as 0 frames.
            val scanMinutes = getAvailableStorageMinutes(allScansFolder!!)
            statusUpdate?.sendStatusUpdate(78, "Storage: $scanMinutes minutes left",
                LogLevel.INFO)
        }
        // With true north disabled, no location permission or azimuth detection is set up.
        // Returning here also skips the hint label width matching below.
        if (trueNorth == TrueNorth.DISABLED) {
            return
        }
        if (!locationPermissionGranted(appContext)) {
            // Permission not currently granted
            if (trueNorth == TrueNorth.ENABLED_AND_REQUEST) {
                // the permission is only requested when no rationale has to be shown
                val showRationale = shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_FINE_LOCATION)
                if (!showRationale) {
                    statusUpdate?.sendStatusUpdate(StatusCode.REQUESTING_LOCATION)
                    skipPause = true // so that it doesn't pause when we request the location permission
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), locationRequestCode)
                } else {
                    // When a rationale would be shown, no dialog opens; the reminder handler is
                    // told the permission can't be requested.
                    statusUpdate?.sendStatusUpdate(StatusCode.LOCATION_CANT_BE_REQUESTED)
                    reminderHandler?.setLocationPermissionCantBeRequested(true)
                }
            } else if (trueNorth == TrueNorth.ENABLED) {
                // In ENABLED mode a missing permission is only reported, never requested.
                statusUpdate?.sendStatusUpdate(StatusCode.LOCATION_NOT_GRANTED)
            }
        } else {
            // Permission is already held, so azimuth detection is created right away.
            initAzimuthDetection()
        }
        if (matchHintLabelWidth && speechRecognitionEnabled) {
            speechRecognition?.matchHintLabelWidths()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes are ignored, and so is an empty result, which comes from an
        // interrupted request. Only the first entry is read, since only one permission is
        // requested.
        if (requestCode != locationRequestCode || grantResults.isEmpty()) {
            return
        }
        when (grantResults[0]) {
            PackageManager.PERMISSION_GRANTED -> {
                initAzimuthDetection()
                statusUpdate?.sendStatusUpdate(StatusCode.LOCATION_GRANTED)
                if (reminderHandler?.shouldShowLocationServicesReminder() == true) {
                    // The reminder handler decides whether a location-services reminder is still
                    // due after the grant.
                    reminderHandler?.showLocationReminderView(false)
                }
            }
            PackageManager.PERMISSION_DENIED -> statusUpdate?.sendStatusUpdate(StatusCode.LOCATION_DENIED)
        }
    }

    private fun initAzimuthDetection() {
        // AzimuthDetection is created only once location permission is held, and it gets the
        // window manager.
        val windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        azimuthDetection = AzimuthDetection(appContext, windowManager, statusUpdate, this)
    }

    public override fun onResume() {
        super.onResume()
        // Runs only after a stop or on the first resume. A missing session is created; otherwise
        // the depth camera is reopened before the existing session resumes.
        if (stopped) {
            if (session == null) {
                createSession()
            } else {
                // the depth camera was closed when the session was paused
                depthCamera?.openCamera()
            }
            session?.resume()
            surfaceView!!.onResume()
            displayRotationHelper?.onResume()
            reminderHandler?.onResume()
        }
        stopped = false
    }

    public override fun onStop() {
        super.onStop()
        // Leaving the screen mid-recording ends the scan through errorShutdown.
        if (recordingState == RECORDING) {
            processing?.errorShutdown(scanFolder, depthCamera)
        }
        stopped = true
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Closes the session and releases the timer, sound pool and detectors before the remaining
        // helper references are cleared.
        releaseObjects()
        zipping = null
        processing = null
        feedbackGatherer = null
        scanLog = null
        statusUpdate = null
    }

    /**
     * Called when the application is backgrounded (i.e. they exit the application).
     */
    public override fun onPause() {
        super.onPause()
        // Skipped once after a permission request, so the session keeps running behind the dialog.
        if (!skipPause) {
            pauseSession()
        }
        skipPause = false
    }

    private fun recordPressed() {
        if (recordingState == NOT_RECORDING) { // we are in the state before hitting record
            // Recording starts only if canStartRecording accepts the folder name, the portrait
            // guidance dismissal and the session state; otherwise the click is ignored.
            if (!canStartRecording(scanFolderName,
                    warningUtils?.portraitGuidanceDismissed,
                    statusUpdate, warningUtils?.sessionInitialized)) {
                return
            }
            // Creates the scan folder, detectors and video encoder before the state changes, so
            // the first frame in the RECORDING state already has them.
            setUpForRecording()
            speechRecognition?.recordClick()
            if (timerEnabled) {
                scanTimer = ScanTimer(WeakReference(this), textTimer!!)
                scanTimer!!.startScanTimer()
            }
            recordingState = RECORDING
            // frameTime holds the latest frame's timestamp, so getTime counts from the frame on
            // screen when record was pressed.
            frameTimeStart = frameTime
            scanLog = ScanLog(statusUpdate)
            // The log is handed to statusUpdate, and saveFiles later writes it to the scan folder.
            statusUpdate?.setScanLog(scanLog!!)
            statusUpdate?.sendStatusUpdate(StatusCode.STARTED_RECORDING)
            // Thermal monitoring is created only on Android 10 (API 29) and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                thermalState = ThermalState(appContext, statusUpdate)
            }
        } else if (recordingState == RECORDING) { // we are in the state after hitting record
            // frameIndex is the zero-based index of the last recorded image, so the check needs at
            // least 61 images. A scan stopped after 60 images (index 59) counts as not enough
            // data.
            processing?.setEnoughData(frameIndex >= 60)
            recordingState = FINISHED_RECORDING
            processing?.setFinishedRecording(true)
            // Depth capture stops as soon as recording ends, whether or not there is enough data.
            depthCamera?.closeCamera()
            if (processing?.getEnoughData() == true) {
                savingView!!.visibility = View.VISIBLE
                scanningView!!.visibility = View.GONE
                statusUpdate?.sendStatusUpdate(StatusCode.FINISHED_RECORDING)
                // The cleanup is posted to the saving view, so it runs on the UI thread after this
                // click handler returns.
                savingView!!.post(Runnable
                {
                    pauseSession()
                    releaseObjects()
                    removeAllScanViews()
                })
            } else {
                statusUpdate?.sendStatusUpdate(StatusCode.NOT_ENOUGH_DATA)
                // A scan that is too short goes through the same shutdown path as errors.
                processing?.errorShutdown(scanFolder, depthCamera)
            }
        }
    }

    private fun startUp() {
        // Pressing the back button ends the scan through the error shutdown path.
        buttonBack!!.setOnClickListener {
            // leaving the capture shuts the scan down
            backButtonPressed = true
            processing?.errorShutdown(scanFolder, depthCamera)
        }
        setWarningSound(warningSound)
        // Only these market names, as reported by DeviceName, are probed for a depth camera; every
        // other device records color only.
        val can3D = listOf("Galaxy S20 Ultra 5G", "Galaxy S20+ 5G", "Galaxy S10 5G")
        if (can3D.contains(phoneMarketName)) {
            depthCameraId = getDepthCameraId(appContext)
            depthCapable = depthCameraId != null
        }
    }

    private fun createSession() {
        try {
            // Depth-capable devices request the SHARED_CAMERA feature; all others use a default
            // session.
            session = if (depthCapable) {
                Session(appContext, EnumSet.of(Session.Feature.SHARED_CAMERA))
            } else {
                Session(appContext)
            }
        } catch (e: FatalException) {
            statusUpdate?.sendStatusUpdate(105, "Unable to create ARCore session. Error: " + e.message, LogLevel.ERROR)
            processing?.errorShutdown(scanFolder, depthCamera)
            return
        } catch (e: UnavailableDeviceNotCompatibleException) {
            statusUpdate?.sendStatusUpdate(StatusCode.NOT_COMPATIBLE_WITH_ARCORE)
            processing?.errorShutdown(scanFolder, depthCamera)
            return
        } catch (e: UnavailableException) { // ARCore is not installed or out of date
            statusUpdate?.sendStatusUpdate(105, "Unable to create ARCore session. Error: " + e.message, LogLevel.ERROR)
            processing?.errorShutdown(scanFolder, depthCamera)
            return
        }
        // The image size of the chosen config becomes the RGB size used by the encoder and in
        // intrinsics.json.
        val cameraConfig = getCameraConfig(session!!)
        val size = cameraConfig.imageSize
        RGB_WIDTH = size.width
        RGB_HEIGHT = size.height
        session!!.setCameraConfig(cameraConfig)
        val config = getSessionConfig(session!!, false)
        session!!.configure(config)
        // Without depth support, setup ends here.
        if (!depthCapable) {
            return
        }

        // Depth recording needs a camera other than the one ARCore uses, so matching ids turn
        // depth capture off.
        if (session!!.cameraConfig.cameraId == depthCameraId) { // ARCore itself uses the depth camera
            depthCapable = false
        } else {
            depthCamera = DepthCamera(appContext, this)
            depthCamera!!.openCamera()
        }
    }

    private fun pauseSession() {
        // The session-bound parts are skipped when there is no session, but the azimuth and
        // fast-movement sensing is stopped either way.
        if (session != null) {
            displayRotationHelper?.onPause()
            surfaceView!!.onPause()
            session?.pause()
            if (depthCamera != null) {
                depthCamera!!.closeCamera()
            }
        }
        azimuthDetection?.stop()
        fastMovementDetection?.stop()
    }

    private fun removeAllScanViews() {
        // Empties the scanning view and detaches it from the capture layout; both views must still
        // be set.
        scanningView!!.removeAllViews()
        capture!!.removeView(scanningView)
    }

    private fun releaseObjects() {
        // Once the session is closed and nulled here, a later onResume after a stop creates a new
        // one.
        if (session != null) {
            session!!.close()
            session = null
        }
        if (scanTimer != null) {
            scanTimer!!.destroy()
            scanTimer = null
        }
        sidewaysWalkDetection = null
        driftDetection = null
        speechRecognition?.destroy()
        fastMovementDetection = null
        // The sound pool is released and warningUtils dropped only when a sound pool exists;
        // otherwise warningUtils is kept.
        if (warningUtils?.getSoundPool() != null) {
            warningUtils?.getSoundPool()!!.release()
            warningUtils?.setSoundPool(null)
            warningUtils?.destroy()
            warningUtils = null
        }
        depthCamera = null
        backButtonHandler.removeCallbacksAndMessages(null)
        if (thermalState != null) {
            thermalState!!.destroy()
            thermalState = null
        }
    }

    public override fun onDrawFrame(gl: GL10) {
        // Clear screen to notify driver it should not load any pixels from previous frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        if (session == null) {
            return
        }

        // Notify ARCore session that the view size changed so that the perspective matrix and
        // the video background can be properly adjusted.
        displayRotationHelper?.updateSessionIfNeeded(session!!)
        try {
            // The camera texture is set before update so the frame's camera image goes into the
            // renderer's texture.
            session!!.setCameraTextureName(backgroundRenderer.textureId)

            // Obtain the current frame from session.
            val frame : Frame = session!!.update()
            // update runs on the GL thread, but frame handling is posted to the UI thread. If the
            // fragment is no longer added, the frame is dropped.
            runOnUiThread(this) {
                frameTime = frame.timestamp
                // Nanoseconds become whole milliseconds: 2,000,000,000 ns gives 2000 ms. With
                // lastFrameTime at 1900, the gap of 100 exceeds 95, so this frame is used.
                val thisFrameTime = (frameTime / 1000000).toInt()
                // only use frames that are more than MILLIS_THRESHOLD ms apart
                if (abs(thisFrameTime - lastFrameTime) > MILLIS_THRESHOLD) {
                    onUpdateFrame(frame)
                    lastFrameTime = thisFrameTime
                }
            }
            // The background is drawn for every frame, including frames the sampling skips.
            backgroundRenderer.draw(frame)
        } catch (ex: Throwable) {
            // Any throwable from the frame is caught and reported here, so it never propagates out
            // of the renderer callback.
            statusUpdate?.sendStatusUpdate(52, "Exception on the OpenGL thread: $ex",
                LogLevel.ERROR)
        }
    }

    fun runActionOnUiThread(action:()->Unit) {
        // Actions are dropped silently while the fragment isn't added.
        if (!isAdded) {
            return
        }
        activity?.runOnUiThread{action()}
    }

    private fun runOnUiThread(fragment: Fragment?, action:()->Unit) {
        // Works like runActionOnUiThread for any fragment; a null or detached fragment drops the
        // action.
        if (fragment == null) {
            return
        }
        if (!fragment.isAdded) {
            return
        }
        (fragment.activity)?.runOnUiThread{action()}
    }

    private fun removeView(view: View?) {
        // Detaches the view only when its parent is a ViewGroup; a null or parentless view is left
        // alone.
        if (view == null) {
            return
        }
        (view.parent as? ViewGroup)?.removeView(view)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        // The rotation helper stores the new size for updateSessionIfNeeded in onDrawFrame.
        displayRotationHelper?.onSurfaceChanged(width, height)
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f)

        // Prepare the rendering objects. This involves reading shaders and setting textures
        try {
            // GL resources must be created on the GL thread, so they are made here. A failed asset
            // read is only reported.
            backgroundRenderer.createOnGlThread(appContext)
        } catch (e: IOException) {
            statusUpdate?.sendStatusUpdate(53, "Failed to read an asset file: $e",
                LogLevel.ERROR)
        }
    }

    private fun setUpForRecording() {
        // Reminders end when recording begins: the handler is reset, its view removed and the
        // reference dropped.
        reminderHandler?.reset()
        capture!!.removeView(reminderView)
        reminderHandler = null
        // The scan goes in allScansFolder/scanFolderName, which is created along with any missing
        // parents.
        scanFolder = File(allScansFolder.toString() + '/' + scanFolderName)
        if (!scanFolder!!.exists()) {
            scanFolder!!.mkdirs()
        }
        // One feedback gatherer is shared by warnings, fast-movement and sideways-walk detection,
        // and saveFiles writes its single feedback file.
        feedbackGatherer = FeedbackGatherer(statusUpdate)
        warningUtils?.setFeedbackGatherer(feedbackGatherer!!)
        fastMovementDetection?.setFeedbackGatherer(feedbackGatherer!!)
        sidewaysWalkDetection = SidewaysWalkDetection(statusUpdate,
            feedbackGatherer, WeakReference(warningUtils))
        driftDetection = DriftDetection()
        warningUtils?.setSidewaysWalkDetection(sidewaysWalkDetection)
        // Azimuth and fast-movement sensing only start updating once recording begins.
        azimuthDetection?.startUpdating()
        fastMovementDetection?.startUpdating()
        // The encoder writes video.mp4 at the RGB size chosen in createSession.
        processing?.startEncoder(scanFolder.toString() + "/video.mp4", RGB_WIDTH, RGB_HEIGHT)
    }

    // starts depth recording if the depth camera is ready, otherwise drops depth capture
    private fun startDepthRecording(firstColorTimestamp : Int) {
        if (depthCamera?.depthReady == true) {
            depthCamera!!.setOutputFolder(scanFolder!!)
            depthCamera!!.startRecording(firstColorTimestamp)
        } else { // the depth camera isn't producing data
            depthCamera?.closeCamera()
            depthCamera = null
            depthCapable = false
        }
    }

    // runs the per-frame checks and, while recording, hands the camera image to processing
    private fun onUpdateFrame(frame: Frame) {
        // Orientation is checked on every sampled frame, whether recording or not.
        warningUtils?.checkOrientation(frame, frameIndex)
        val camera = frame.camera
        if (recordingState == NOT_RECORDING) { // check if the session is initializing
            // Before recording, only the initialization check runs.
            warningUtils?.checkIfInitializing(camera)
        }
        if (recordingState != RECORDING) { // they have not started the recording yet
            return
        }
        // Image acquisition and processing run on a new thread for each sampled frame, off the UI
        // thread; frameIndex is advanced on that thread. These threads can overlap, so one at a
        // time takes the next index and queues its image: each index is used once, in queue order,
        // and index 0 sets the first timestamp before any later frame reads it.
        val frameThread= Thread{
            try {
                frame.acquireCameraImage().use { image -> // get the current camera image
                    synchronized(this) {
                        frameIndex++
                        if (frameIndex == 0) {
                            getInfoFromFirstFrame(image, camera)
                        }
                        val imageFrameTimestamp = (TimeUnit.NANOSECONDS.toMillis(image.timestamp)).toInt()
                        // For example, a first image at 10,000 ms and this one at 10,120 ms give a
                        // relative timestamp of 120 ms.
                        val frameTimestampRelativeToFirst = imageFrameTimestamp - firstRecordedFrameTime
                        processing?.processImage(image, camera, frameIndex, frameTimestampRelativeToFirst,
                            warningUtils?.orientationName ?: "landscape")
                    }
                    image.close()
                }
            } catch (e: NullPointerException) {
                // the frame is skipped
            } catch (e: DeadlineExceededException) {
                // the frame is skipped
            } catch (e: ResourceExhaustedException) {
                // the frame is skipped
            } catch (e: NotYetAvailableException) {
                // the frame is skipped
            } catch (e: Exception) {
                // Any other exception is reported with its stack trace, and the frame is dropped.
                statusUpdate?.sendStatusUpdate(65, "Frame processing exception: ${Log.getStackTraceString(e)}", LogLevel.ERROR)
            }
        }


        frameThread.start()
        if (onUpdateFrames%50 == 0) { // about every 5 seconds
            if (warningUtils != null) {
                // Remaining storage is recomputed from the current frame count and passed to the
                // warnings.
                val storageMinutes: Int = getAvailableStorageMinutes(allScansFolder!!)
                warningUtils!!.reportStorageMinutes(storageMinutes, appContext)

            }
        }
        warningUtils?.checkTrackingState(camera, frameIndex)
        warningUtils?.handlePitchWarning(camera, frameIndex)
        val cameraTrackingState = camera.trackingState
        // Fast-movement detection gets the tracking state of every sampled frame during recording.
        fastMovementDetection?.updateFastMovementState(frameIndex, cameraTrackingState)
        if (onUpdateFrames %10== 0) {
            // Runs on every 10th sampled update; at more than 95 ms between samples, these checks
            // are at least about one second apart.
            warningUtils?.checkIfTracking(cameraTrackingState)
        }
        if (onUpdateFrames %50== 0 && frameIndex >= 0) {
            // Saves an azimuth value every 50th update, once the first image has been indexed.
            azimuthDetection?.saveNextValue()
        }
        // The first recording update stores the start translation for sideways-walk detection, and
        // update 20 calls encode exactly once.
        if (onUpdateFrames == 0) {
            if (sidewaysWalkDetection != null) {
                sidewaysWalkDetection!!.setPreviousTranslation(camera.pose.translation)
            }
        } else if (onUpdateFrames == 20) {
            processing?.encode()
        }
        // Incremented after the checks above, so the first recording update sees 0.
        onUpdateFrames++
        if (onUpdateFrames <= 60) { // tracking may still be starting during the first updates
            warningUtils?.checkIfStartedTracking(cameraTrackingState)
        }
        if (driftDetection?.scanDrifted(frame) == true) {
            // The getErrorShutdown check means only the first drifted frame reports and shuts
            // down; later drifted frames do nothing.
            if (processing != null && !processing!!.getErrorShutdown()) {
                statusUpdate?.sendStatusUpdate(StatusCode.SCAN_DRIFTED)
                processing?.errorShutdown(scanFolder, depthCamera)
            }
        }
        if (onUpdateFrames % 5 == 0) { // reduce how often it runs this
            // detect if user is walking sideways for a certain period
            sidewaysWalkDetection?.detectSidewaysWalk(frame, onUpdateFrames, frameIndex)
        }
    }

    private fun getInfoFromFirstFrame(image: Image, camera: Camera) {
        // Runs on the frame thread for index 0 only; the intrinsics are kept for intrinsics.json.
        firstRecordedFrameTime = (TimeUnit.NANOSECONDS.toMillis(image.timestamp)).toInt()
        focalLengthToIntrinsics = camera.imageIntrinsics.focalLength
        centreToIntrinsics = camera.imageIntrinsics.principalPoint
        runOnUiThread(this) {
            // Depth recording is started on the UI thread and given the first color timestamp.
            startDepthRecording(firstRecordedFrameTime)
        }
    }

    // writes the scan data files and prepares the scan for zipping
    private fun saveFiles() {
        // The encoder is stopped on the calling thread before the file writing moves to a
        // background thread.
        processing?.stopEncoder()
        Thread() {
            zipping = Zipping(WeakReference(this), statusUpdate, this)
            val depthTimestamps = depthCamera?.depthTimestamps
            // The index of the last depth timestamp, or -1 when there are none or there is no
            // depth camera; for example, 300 timestamps give 299.
            zipping?.setMaxIndex(depthTimestamps?.lastIndex ?: -1)
            // Depth frames count only while depth is still enabled and at least one depth
            // timestamp exists.
            val hasDepthFrames = depthCapable && (zipping == null || zipping!!.maxIndex != -1)
            zipping?.setFirstTimestamp(firstRecordedFrameTime)
            printCameraIntrinsics(hasDepthFrames)
            feedbackGatherer?.writeFeedbackJson(scanFolder, frameIndex)
            scanLog?.writeScanLogJson(scanFolder)
            // arkitData.json
            val oStream: OutputStream = FileOutputStream(File(scanFolder.toString() + "/arkitData.json"))
            // Labels, location points and the location-services flag are read before these helpers
            // are dropped.
            val spaceLabelsArray = speechRecognition?.spaceLabelsArray
            val locationPointsArray = azimuthDetection?.locationPointsArray
            val locationServicesString = if (azimuthDetection?.locationServicesOn == true) "on" else "off"
            speechRecognition = null
            azimuthDetection = null
            // Receives the frame data, depth timestamps, space labels, location points, feedback
            // events and scan logs, along with the percentage text view.
            try {
                zipping?.writeArkitData(oStream, processing?.frameDataArray!!, depthTimestamps, hasDepthFrames,
                    autoZipping, appContext, phoneMarketName, sdkVersionName, spaceLabelsArray, locationPointsArray,
                    percentageText!!, processing?.framesToArkit!!, dataVersion, feedbackGatherer?.events,
                    trueNorth, speechRecognitionEnabled, locationServicesString, scanLog?.scanLogs)
            } catch (e: Exception) { // e.g. processing already dropped by onDestroy: the scan isn't saved
                statusUpdate?.sendStatusUpdate(StatusCode.SAVING_FAILED.code, "${StatusCode.SAVING_FAILED.description} $e",
                    LogLevel.ERROR)
                statusUpdate?.sendStatusUpdate(StatusCode.SCAN_ENDED)
                return@Thread
            } finally {
                oStream.close()
            }
            // These helpers are dropped only after writeArkitData has used their data.
            feedbackGatherer = null
            scanLog = null
            processing = null

            // address of the scanned property
            val orderInfo = "$streetString $numberString $cityString $postalCodeString $stateString $countryString"
            zipping?.prepareScanForZipping(hasDepthFrames, orderInfo, scanFolder!!, suiteString, autoZipping)
        }.start()
    }

    // camera intrinsics of the phone
    private fun printCameraIntrinsics(hasDepthFrames: Boolean) {
        // Without depth frames, the default depth size goes into the intrinsics.
        if (hasDepthFrames) {
            DEPTH_WIDTH = depthCamera?.depthWidth ?: 0
            DEPTH_HEIGHT = depthCamera?.depthHeight ?: 0
        }
        val jsonObject = getCameraIntrinsics(hasDepthFrames, appContext, RGB_WIDTH, RGB_HEIGHT, DEPTH_WIDTH, DEPTH_HEIGHT, focalLengthToIntrinsics, centreToIntrinsics)
        // A null result is reported, and no intrinsics.json is written.
        if (jsonObject == null) {
            statusUpdate?.sendStatusUpdate(StatusCode.INTRINSICS_PRINT_FAILED)
            return
        }
        val intrinsicsFile = File(scanFolder.toString() + "/intrinsics.json")
        intrinsicsFile.createNewFile()
        // Written with an indent of 4.
        intrinsicsFile.writeText(jsonObject.toString(4))
    }

    override fun getDepthStatus() { // since there is no depth stream from the device
        // Turns depth off and deletes any partial allDepthFrames.bin, so the scan is saved without
        // depth.
        depthCamera?.closeCamera()
        depthCamera = null
        depthCapable = false
        val depthFile = File(scanFolder.toString() + "/allDepthFrames.bin")
        if (depthFile.exists()) {
            depthFile.delete()
        }
        statusUpdate?.sendStatusUpdate(StatusCode.NOT_PRODUCING_DEPTH)
    }

    override fun getProcessingStatus(code: Int) {
        // Code 1 starts saving and code 2 shuts down; other codes are ignored.
        when (code) {
            1 -> {
                saveFiles()
            }
            2 -> {
                processing?.errorShutdown(scanFolder, depthCamera)
            }
        }
    }

    override fun getWarningUtilsStatus(warningStatus: WarningStatus) {
        // Only ERROR_SHUTDOWN acts; every other status is ignored.
        when (warningStatus) {
            WarningStatus.ERROR_SHUTDOWN -> {
                processing?.errorShutdown(scanFolder, depthCamera)
            }
            else -> {
            }
        }
    }

    override fun getZippingStatus(code: Int) {
        // Code 7 sets the progress text to 100% through the UI thread, since Zipping runs on the
        // saveFiles thread. Code 54 shuts down, and other codes are ignored.
        when (code) {
            StatusCode.ZIPPING_FINISHED.code -> {
                runOnUiThread(this) {
                    percentageText!!.text = "100%"
                }
            }
            StatusCode.ZIPPING_FAILED.code -> processing?.errorShutdown(scanFolder, depthCamera)
        }
    }

    override fun buttonRecordClick() {
        // Presses after FINISHED_RECORDING are ignored, so record acts at most twice: once to
        // start and once to stop.
        if (recordingState != FINISHED_RECORDING) {
            recordPressed()
        }
    }

    /*
       returns the current frame index during the scanning process
     */
    override val frameNum: Int
        get() {
            // Returns -1 before the first recorded image; getFrameIndex clamps that to 0.
            return frameIndex
        }

    /**
     * Same raw value as getFrameNum, including -1 before recording.
     */
    override fun getFrameNumber(): Int {
        return frameIndex
    }

    override fun skipPause() {
        skipPause = true
    }

    /*
       returns the time in seconds since the scanning started
     */
    override fun getTime(): Float {
        // dividing by 1e9 to convert nanos to seconds
        return abs(frameTime - frameTimeStart) / 1e9.toFloat()
    }

    override fun getFrameIndex(): Int {
        // For example, -1 gives 0 and 42 gives 42.
        return if (frameIndex < 0) {
            0 // never negative, also before the first recorded frame
        } else frameIndex
    }

    /////////// START OF CUBI API COMMANDS //////////////
    fun registerCallback(callback: Activity) {
        // The activity must implement CubiEventListener or the cast throws. onActivityCreated
        // hands the StatusUpdate built here to every helper, so this call must come first.
        this.mCallback = callback as CubiEventListener
        this.statusUpdate = StatusUpdate(this.mCallback, this)
    }

    fun setNewView(view: View, newView: View) {
        // Only the status text view can be swapped: the new view replaces the reference and the
        // old one is detached from its parent. Other views are ignored.
        when (view) {
            statusText -> {
                statusText = newView as TextView
                removeView(view)
            }
        }
    }

    fun zipScan(scanFolderPath: String): File {
        // Uses a Zipping with no fragment or listener to build the zip file for an existing scan
        // folder.
        return Zipping(null, statusUpdate, null).getZipFile(scanFolderPath)
    }

    fun getAvailableStorageMinutes(allScansFolder: File) : Int {
        // Before recording, frameIndex -1 is passed as 0 frames.
        return getScanMinutes(allScansFolder, if (frameIndex == -1) 0 else frameIndex)
    }

    /** sets which warning sound resource to play on warnings */
    fun setWarningSound(resourceId: Int) {
        // Does nothing while warningUtils is null; otherwise the loaded sound becomes the error
        // sound.
        warningUtils?.let {
            it.setErrorSound(it.getSoundPool()!!.load(appContext, resourceId, 1))
        }
    }

    ////////// END OF CUBI API COMMANDS ////////////

    fun setAutoZippingEnabled(enabled: Boolean) {
        // Read in saveFiles when the scan data is written.
        autoZipping = enabled
    }

    fun setTimerEnabled(enabled: Boolean) {
        // Read only when recording starts, so a change after that has no effect on the current
        // scan.
        timerEnabled = enabled
    }

    fun setBackButtonEnabled(enabled : Boolean) {
        // Needs onCreateView to have run, since buttonBack is set there.
        buttonBack!!.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    fun recordButtonEnabled(b: Boolean) {
        // Forwarded to the speech recognition fragment.
        speechRecognition?.recordButtonEnabled(b)
    }

    /**
     *
     * @param street street name
     * @param number street number
     * @param suite suite or unit
     * @param city city name
     * @param state state
     * @param country country name
     * @param postalCode postal code
     */
    fun setOrderInfo(
        street: String,
        number: String,
        suite: String,
        city: String,
        state: String,
        country: String,
        postalCode: String
    ) {
        // Only stored here; saveFiles combines the values into the order info.
        streetString = street
        numberString = number
        suiteString = suite
        cityString = city
        stateString = state
        countryString = country
        postalCodeString = postalCode
    }

    fun onWindowFocusChanged(hasFocus: Boolean, activity: Activity) {
        // The host activity forwards focus changes so full-screen mode is set again and speech
        // recognition is notified.
        FullScreenHelper.setFullScreenOnWindowFocusChanged(activity, hasFocus)
        speechRecognition?.onWindowFocusChanged(hasFocus)
    }

    companion object {
        init {
            // The native library loads when the class is first initialized, before any instance is
            // created.
            System.loadLibrary("bytes-lib")
        }
    }
}
