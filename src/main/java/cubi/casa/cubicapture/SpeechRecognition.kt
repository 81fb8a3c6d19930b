/*
 * Shows a speech-labelling panel next to the record slider: while recording, the user taps a
 * microphone button, speaks, and picks one of up to four recognized phrases, which is stored with
 * the frame range it was spoken over. initialize wires the panel to its host after onCreateView
 * has bound the views, creates the slider helper, and either sets up recognition or strips the
 * speech views from the layout. startListening, the RecognitionListener callbacks, handleResults
 * and displayResults then form one cycle that ends when a result or cancel is tapped. The flags
 * recording, listening, permissionGranted and clicksEnabled are shared by all handlers and decide
 * which taps do anything. Accepted labels collect in spaceLabelsArray for the host to read.
 */
package cubi.casa.cubicapture

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment

import com.facebook.shimmer.ShimmerFrameLayout

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fragment that owns the recognizer, its intent and listener, and the views of the speech panel;
 * RecordButtonSlider reports slider events back through SliderListener.
 */
class SpeechRecognition : Fragment(), RecordButtonSlider.SliderListener {
    /**
     * Created by enableSpeechRecognition and replaced by stopListening, so it stays uninitialized
     * until the microphone permission is granted; destroy checks isInitialized for this reason.
     */
    internal lateinit var speechRecognizer : SpeechRecognizer
    private lateinit var mCallback : SpeechRecognitionListener
    private lateinit var appContext : Context
    private var cubiCapture : CubiCapture? = null
    private var statusUpdate : StatusUpdate? = null
    var reminderHandler : ReminderHandler? = null
    private lateinit var recognizerIntent : Intent
    private lateinit var recognitionListener : RecognitionListener
    /**
     * True from startListening until a result, cancel, error or stop; it also stays true while
     * results are on screen because displayResults calls enableListening(true).
     */
    private var listening = false
    private val numbers = listOf("zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten")
    /**
     * Cleared on the first tap of a result or cancel and set again only when the ACCEPTED
     * animation ends, so a second tap during the animation is ignored.
     */
    private var clicksEnabled = true
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private val recordAudioRequestCode = 1337
    private var permissionGranted = false
    private var recording = false
    private lateinit var resultZero : TextView
    private lateinit var resultOne : TextView
    private lateinit var resultTwo : TextView
    private lateinit var resultThree : TextView
    private lateinit var cancelBtn : TextView
    private lateinit var buttonRecord : ReversedSeekBar
    /**
     * Both alpha values are overwritten in onActivityCreated from the record button's own alpha,
     * so the defaults here only hold before that.
     */
    private var ENABLED_ALPHA = 1.0f
    private var DISABLED_ALPHA = 0.5f
    private lateinit var buttonRecordHint : TextView
    private lateinit var allResultsLayout : LinearLayout
    private lateinit var volumeCircle : ImageView
    private lateinit var speakText : TextView
    private lateinit var speakButton : ImageButton
    private lateinit var buttonSpeakHint : TextView
    private lateinit var speechLayout : ConstraintLayout
    /**
     * Width of the volume circle in pixels, read in onWindowFocusChanged; onRmsChanged divides by
     * it, so the scale is only meaningful once focus has been gained.
     */
    private var volumeDefaultSize = 0
    private var rmsCalled = 0
    private val ANIMATION_RATE = 4
    private val VOLUME_SIZE = 1.5f
    private val DURATION = 175.toLong() // milliseconds
    private val MINIMUM_DB = 4.5f
    /**
     * Width of the dB range mapped onto the circle: 10 minus 4.5 gives 5.5.
     */
    private val DIVIDER = 10f - MINIMUM_DB
    private val MAX_RESULT_LENGTH = 40
    /**
     * Frame number captured when listening starts; paired with the frame number at result
     * selection in writeJson.
     */
    private var frameNumberStart = 0
    private val FROM_RIGHT = R.anim.from_right
    private val TO_RIGHT = R.anim.to_right
    private val ACCEPTED = R.anim.accepted
    private val APPEAR = R.anim.appear
    private val microphoneEnabled = R.drawable.microphone
    private val speakButtonBackgroundDefault = R.drawable.circle
    private val speakButtonBackgroundListening = R.drawable.circle_red
    private var recordButtonSlider : RecordButtonSlider? = null
    private lateinit var shimmerViewContainer : ShimmerFrameLayout
    private lateinit var sliderText : TextView
    private lateinit var sliderBackground : ImageView
    var useSpeechRecognition = true
    private var recognitionAvailable = false
    private val noResultsHandler = Handler(Looper.getMainLooper())
    private var speechRecognitionEnabled = false
    /**
     * Fixed order of the four result views; a view's index here is the resultIndex written to
     * JSON.
     */
    private lateinit var resultViews : List<TextView>
    /**
     * Accepted labels, created lazily by writeJson on the first selection; stays null until a
     * result is chosen.
     */
    var spaceLabelsArray: JSONArray? = null
        private set

    /**
     * Implemented by the host: frameNum supplies the current frame, buttonRecordClick is called
     * for both slider events, and skipPause is called just before the permission dialog is
     * requested.
     */
    interface SpeechRecognitionListener {
        val frameNum: Int
        fun buttonRecordClick()
        fun skipPause()
    }

    /**
     * Only inflates and binds views; listeners and visibility are set later in initialize, which
     * relies on these lateinit views already being bound.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.speech_layout, container, false)
        speechLayout = view.findViewById(R.id.speechLayout)
        buttonRecord = view.findViewById(R.id.seekBar)
        buttonRecordHint = view.findViewById(R.id.buttonRecordHint)
        allResultsLayout = view.findViewById(R.id.allResultsLayout)
        resultZero = view.findViewById(R.id.resultZero)
        resultOne = view.findViewById(R.id.resultOne)
        resultTwo = view.findViewById(R.id.resultTwo)
        resultThree = view.findViewById(R.id.resultThree)
        cancelBtn = view.findViewById(R.id.cancelBtn)
        volumeCircle = view.findViewById(R.id.volumeCircle)
        speakText = view.findViewById(R.id.speakText)
        speakButton = view.findViewById(R.id.speakButton)
        buttonSpeakHint = view.findViewById(R.id.buttonSpeakHint)
        shimmerViewContainer = view.findViewById(R.id.shimmerViewContainer)
        sliderText = view.findViewById(R.id.sliderText)
        sliderBackground = view.findViewById(R.id.sliderBackground)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The layout's alpha becomes the enabled level and half of it the disabled level, e.g. 0.8
        // gives 0.4.
        ENABLED_ALPHA = buttonRecord.alpha
        DISABLED_ALPHA = ENABLED_ALPHA / 2
        recordButtonEnabled(false)
    }

    /**
     * Covers the case where the permission was granted outside the app while this fragment was
     * paused; recognitionAvailable is only true if initialize found a recognition service.
     */
    override fun onResume() {
        super.onResume()
        if (useSpeechRecognition && !permissionGranted) {
            if (recognitionAvailable) {
                permissionGranted = microphonePermissionGranted(appContext)
                if (permissionGranted) {
                    enableSpeechRecognition()
                }
            }
        }
    }

    /**
     * Must run after onCreateView, since it builds RecordButtonSlider from bound views; the cast
     * of callback to CubiCapture throws ClassCastException if the host is not that type.
     */
    fun initialize(context: Context, callback: SpeechRecognitionListener, statusUpdateInit: StatusUpdate?) {
        appContext = context
        mCallback = callback
        cubiCapture = callback as CubiCapture
        statusUpdate = statusUpdateInit
        recordButtonSlider = RecordButtonSlider(appContext, this, buttonRecord, shimmerViewContainer, sliderText, sliderBackground)
        if (useSpeechRecognition) {
            // Without a recognition service the feature is switched off for the rest of the
            // session, and resultViews and click listeners are never set up.
            if (!SpeechRecognizer.isRecognitionAvailable(appContext)) {
                statusUpdate?.sendStatusUpdate(StatusCode.RECOGNITION_SERVICE_NOT_AVAILABLE)
                useSpeechRecognition = false
                return
            } else {
                recognitionAvailable = true
                permissionGranted = microphonePermissionGranted(appContext)
                if (permissionGranted) {
                    enableSpeechRecognition()
                }

                // Listeners are attached even without permission so the speak button can trigger
                // the permission request.
                resultViews = listOf(resultZero, resultOne, resultTwo, resultThree)
                setClickListeners()
                speakButton.visibility = View.VISIBLE
                allResultsLayout.visibility = View.VISIBLE
                volumeCircle.visibility = View.INVISIBLE
                speakText.visibility = View.INVISIBLE
            }
        } else {
            // With speech turned off, the result, volume and prompt views are taken out of the
            // layout entirely rather than hidden.
            allResultsLayout.removeAllViews()
            speechLayout.removeView(allResultsLayout)
            speechLayout.removeView(volumeCircle)
            speechLayout.removeView(speakText)
        }
    }

    fun recordButtonEnabled(bool: Boolean) {
        buttonRecord.isEnabled = bool
    }

    /**
     * Runs at most once; later calls from onResume or the permission result return immediately
     * because of the flag.
     */
    private fun enableSpeechRecognition() {
        if (speechRecognitionEnabled) {return}

        speechRecognitionEnabled = true
        setUpRecognizerIntent()
        setUpRecognitionListener()
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(appContext)
        speechRecognizer.setRecognitionListener(recognitionListener)

        if (recording) {
            // In case recording is already in process and the user now wants to use speech
            speakButton.alpha = ENABLED_ALPHA
        }
    }

    /**
     * Sets up the speak button, the cancel button and the four result buttons, which together
     * drive one listening cycle.
     */
    private fun setClickListeners() {
        // Speak button listener
        speakButton.setOnClickListener {
            // Without permission the button never starts listening: it either asks for the
            // permission or explains why it can't.
            if (!permissionGranted) {
                if (!(shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO))) {
                    // Permission never requested before or "Never ask again" was selected
                    mCallback.skipPause()
                    statusUpdate?.sendStatusUpdate(StatusCode.REQUESTING_RECORD_AUDIO)
                    this.requestPermissions(
                            arrayOf(Manifest.permission.RECORD_AUDIO),
                            recordAudioRequestCode)
                } else {
                    // If the prompt text is already showing, the tap is ignored; otherwise
                    // reminderHandler decides whether the microphone view may appear, and with no
                    // handler it always may.
                    if (speakText.visibility != View.VISIBLE) {
                        // Don't double trigger
                        if (reminderHandler == null || reminderHandler?.shouldShowMicrophoneView() == true) {
                            statusUpdate?.sendStatusUpdate(StatusCode.RECORD_AUDIO_CANT_BE_REQUESTED)
                            if (recording) {
                                // Recording is in progress
                                showSpeakTextMomentarily(getText(R.string.cc_microphone_permission_not_granted))
                            } else {
                                reminderHandler?.showMicrophoneView()
                            }
                        }
                    }
                }
                return@setOnClickListener
            } else { // Permission granted
                // With permission the button only acts while recording, toggling between starting
                // and aborting a recognition.
                if (!recording) {
                    return@setOnClickListener
                }
                if (listening) {
                    stopListening()
                } else {
                    startListening()
                }
            }
        }

        // Cancel button listener
        cancelBtn.setOnClickListener(View.OnClickListener {
            if (!clicksEnabled) {
                return@OnClickListener
            }
            // Cancel stores nothing; it only reports the cancel and runs the same hide-and-restore
            // animation as an accepted result.
            clicksEnabled = false
            listening = false
            statusUpdate?.sendStatusUpdate(StatusCode.RECOGNITION_RESULTS_CANCELED)

            // Clicking cancel is the same as clicking accepted in an animation-wise sense
            playAnimation(ACCEPTED, cancelBtn)
        })

        // Result button listeners
        for (i in resultViews.indices) {
            val resultView = resultViews[i]
            resultView.setOnClickListener(View.OnClickListener {
                if (!clicksEnabled) {
                    return@OnClickListener
                }
                clicksEnabled = false
                listening = false
                // The stop frame is taken at selection time, so the stored range runs from the
                // start of listening to the moment the user picks a label.
                val frameNumber = mCallback.frameNum
                // Strips the curly quotes that displayResults wraps around each result, so only
                // the phrase is stored.
                val resultText = resultView.text.toString().replace("“", "").replace("”", "")
                writeJson(frameNumberStart, frameNumber, resultText, i)
                playAnimation(ACCEPTED, resultView)
            })
        }
    }

    /**
     * Called by the host on teardown; it also drops any pending delayed hide of the prompt text.
     */
    fun destroy() {
        if (this::speechRecognizer.isInitialized) {
            speechRecognizer.destroy()
        }
        noResultsHandler.removeCallbacksAndMessages(null)
    }

    fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            volumeDefaultSize = volumeCircle.width
        }
    }

    fun showHintLabels() {
        buttonRecordHint.visibility = View.VISIBLE
        recordButtonEnabled(true)
        if (useSpeechRecognition) {
            buttonSpeakHint.visibility = View.VISIBLE
        }
    }

    /**
     * Needs both hint labels measured, hence the post; whichever is wider becomes the anchor, e.g.
     * widths 120 and 90 attach the 90-pixel label's start to the 120-pixel one's start.
     */
    fun matchHintLabelWidths() {
        // Alignment needs to be done after the view has been displayed
        speechLayout.post(object : Runnable {
            override fun run() {
                val views = mutableListOf(buttonRecordHint, buttonSpeakHint)
                // Align the narrower label's start with the start of the wider one
                views.sortByDescending { it.width }
                val constraintSet = ConstraintSet()
                constraintSet.clone(speechLayout)
                constraintSet.connect(views[1].id, ConstraintSet.START, views[0].id, ConstraintSet.START, 0)
                constraintSet.applyTo(speechLayout)
            }
        })
    }

    /**
     * Idempotent: a second call while recording returns at once. The hints are removed from the
     * layout for good, so showHintLabels can't bring them back afterwards.
     */
    fun recordClick() {
        if (recording) {return}

        recording = true
        buttonRecordHint.visibility = View.GONE
        buttonSpeakHint.visibility = View.GONE

        speechLayout.removeView(buttonRecordHint)
        speechLayout.removeView(buttonSpeakHint)

        buttonRecord.thumb = AppCompatResources.getDrawable(appContext, R.drawable.cc_recording)
        buttonRecord.thumbOffset = 0
        recordButtonSlider?.enableSlider()

        if (useSpeechRecognition) {
            speakButton.setImageResource(microphoneEnabled)
            speakButton.setBackgroundResource(speakButtonBackgroundDefault)
            // The speak button stays tappable when dimmed, so a tap can still trigger the
            // permission flow.
            if (!permissionGranted) {
                speakButton.alpha = DISABLED_ALPHA
            }
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is read, since requestPermissions was called with the single
        // RECORD_AUDIO permission.
        if (requestCode == recordAudioRequestCode && grantResults.isNotEmpty()) {
            when (grantResults[0]) {
                PackageManager.PERMISSION_GRANTED -> {
                    permissionGranted = true
                    statusUpdate?.sendStatusUpdate(StatusCode.RECORD_AUDIO_GRANTED)
                    enableSpeechRecognition()
                }
                PackageManager.PERMISSION_DENIED -> {
                    statusUpdate?.sendStatusUpdate(StatusCode.RECORD_AUDIO_DENIED)
                }
            }
        }
    }

    /**
     * Completing the slide and pressing to start both end up in the host's buttonRecordClick.
     */
    override fun sliderDone() {
        mCallback.buttonRecordClick()
    }

    override fun startRecordingPress() {
        mCallback.buttonRecordClick()
    }

    /**
     * Asks for free-form recognition in US English, limited to that language, with at most four
     * alternatives, matching the four result views.
     */
    private fun setUpRecognizerIntent() {
        recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        recognizerIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE,
                "en-US")
        recognizerIntent.putExtra(
                RecognizerIntent.EXTRA_MAX_RESULTS,
                4)
        recognizerIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                "en-US")
        recognizerIntent.putExtra(
                RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE,
                true)
    }

    private fun setUpRecognitionListener() {
        recognitionListener = object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle) {}
            override fun onBeginningOfSpeech() {}
            // Only every fourth callback animates, which thins out the resize calls. Example with
            // a 200-pixel circle: rmsdB 7.25 gives (7.25 - 4.5) / 5.5 = 0.5, so 200 + 100 = 300,
            // times 1.5 is 450, and 450 / 200 = 2.25; anything below 4.5 gives 200 / 200 = 1.0.
            override fun onRmsChanged(rmsdB: Float) {
                rmsCalled++
                if (rmsCalled % ANIMATION_RATE != 0) {
                    return
                }
                // Using MINIMUM_DB as a minimum threshold for db's and then
                // scaling the db range above it to the size of the volume circle
                val newSize =
                        (if (rmsdB < MINIMUM_DB) volumeDefaultSize
                        else (volumeDefaultSize + ((rmsdB - MINIMUM_DB) / (DIVIDER)) * volumeDefaultSize).toInt() * VOLUME_SIZE).toFloat() / volumeDefaultSize
                volumeCircle.animate()
                        .scaleX(newSize)
                        .scaleY(newSize)
                        .setDuration(DURATION)
                        .setInterpolator(DecelerateInterpolator())
            }
            override fun onBufferReceived(buffer: ByteArray) {}
            override fun onEndOfSpeech() {}
            // Any recognizer error ends the cycle the same way: the UI is reset and a message is
            // shown for three seconds.
            override fun onError(errorCode: Int) {
                statusUpdate?.sendStatusUpdate(45, "No speech recognition results. Error: $errorCode", LogLevel.ERROR)
                noResults(getString(R.string.cc_speech_no_results_text))
            }
            // The recognizer hands back alternatives in the bundle; a missing list is dropped
            // inside handleResults.
            override fun onResults(results: Bundle) {
                handleResults(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION))
            }
            override fun onPartialResults(partialResults: Bundle) {}
            override fun onEvent(eventType: Int, params: Bundle) {}
        }
    }

    /**
     * The recognizer call comes first so that a SecurityException leaves the UI unchanged and
     * listening false again.
     */
    private fun startListening() {
        listening = true
        try {
            speechRecognizer.startListening(recognizerIntent)
        } catch (e: SecurityException) {
            statusUpdate?.sendStatusUpdate(39, "Unable to start listening for speech. Error: ${e.message}", LogLevel.ERROR)
            listening = false
            return
        }
        statusUpdate?.sendStatusUpdate(StatusCode.LISTENING_FOR_SPEECH)
        recordButtonSlider?.resetSlider()
        volumeCircle.visibility = View.VISIBLE
        speakText.text = getString(R.string.cc_ready_for_speech_text)
        playAnimation(FROM_RIGHT, speakText)
        // Marks the start of the labelled frame range; the record slider is reset and dimmed so it
        // can't be used while speech is being captured.
        frameNumberStart = mCallback.frameNum
        recordButtonEnabled(false)
        buttonRecord.alpha = DISABLED_ALPHA
        speakButton.setBackgroundResource(speakButtonBackgroundListening)
    }

    /**
     * Aborts the current attempt and builds a new recognizer with the same listener, so the next
     * startListening begins from a fresh instance.
     */
    private fun stopListening() {
        // Tear down the current recognizer and replace it with a fresh one
        speechRecognizer.stopListening()
        speechRecognizer.cancel()
        speechRecognizer.destroy()
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(appContext)
        speechRecognizer.setRecognitionListener(recognitionListener)

        statusUpdate?.sendStatusUpdate(StatusCode.RECOGNITION_ABORTED)
        enableListening(false)
        playAnimation(TO_RIGHT, speakText)
    }

    /**
     * For ACCEPTED, every other visible result and the cancel button are hidden at once; when the
     * animation ends all of them become GONE, the speak and record buttons reappear, and clicks
     * are enabled again. TO_RIGHT leaves the view INVISIBLE when it ends.
     */
    private fun playAnimation(animationId: Int, animatedView: View) {
        if (animationId == ACCEPTED) {
            for (resultView in resultViews) {
                if (resultView != animatedView && resultView.visibility != View.GONE) {
                    // Needed because in a typical case onAnimationStart/End for the resultView that was clicked
                    // happen after the button has already been made visible
                    resultView.visibility = View.INVISIBLE
                }
            }
            if (cancelBtn != animatedView) {
                cancelBtn.visibility = View.INVISIBLE
            }
        }
        val animation = AnimationUtils.loadAnimation(appContext, animationId)
        // Every animation makes its view VISIBLE when it starts, so callers don't need to show the
        // view first.
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                animatedView.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation) {
                if (animationId == ACCEPTED) {
                    for (resultView in resultViews) {
                        resultView.visibility = View.GONE
                    }
                    cancelBtn.visibility = View.GONE
                    playAnimation(APPEAR, speakButton)
                    playAnimation(APPEAR, buttonRecord)
                    clicksEnabled = true
                } else if (animationId == TO_RIGHT) {
                    animatedView.visibility = View.INVISIBLE
                }
                // Clears the finished animation from the view so it doesn't keep its end state
                // into the next startAnimation.
                animation.cancel()
                animatedView.animation = null
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        animatedView.startAnimation(animation)
    }

    /**
     * Appends one label entry per call; repeated selections add separate entries and nothing is
     * replaced.
     */
    private fun writeJson(frameNumberStart: Int, frameNumberStop: Int, spaceLabel: String, resultIndex: Int) {
        val newObj = JSONObject()
        newObj.put("frameNumberStart", frameNumberStart)
        newObj.put("frameNumberStop", frameNumberStop)
        newObj.put("spaceLabel", spaceLabel)
        newObj.put("resultIndex", resultIndex)
        if (spaceLabelsArray == null) { spaceLabelsArray = JSONArray() }
        spaceLabelsArray?.put(newObj)
        statusUpdate?.sendStatusUpdate(42, "Recognition result '$spaceLabel' was chosen.", LogLevel.INFO)
    }

    /**
     * Restores the idle look (default speak background, record slider enabled at full alpha,
     * volume circle at its base scale) while setting listening to the value passed in.
     */
    private fun enableListening(listeningBool : Boolean) {
        listening = listeningBool
        speakButton.setBackgroundResource(speakButtonBackgroundDefault)
        recordButtonEnabled(true)
        buttonRecord.alpha = ENABLED_ALPHA
        volumeCircle.animate().cancel()
        volumeCircle.scaleX = 1.0f
        volumeCircle.scaleY = 1.0f
    }

    private fun noResults(text: CharSequence) {
        enableListening(false)
        showSpeakTextMomentarily(text)
    }

    /**
     * Shows the text now and slides it out after three seconds, unless a new listening attempt has
     * started by then. An earlier text's pending slide-out is dropped, so it can't cut this one short.
     */
    private fun showSpeakTextMomentarily(text: CharSequence) {
        speakText.text = text
        playAnimation(FROM_RIGHT, speakText)
        noResultsHandler.removeCallbacksAndMessages(null)
        noResultsHandler.postDelayed(object : Runnable {
            override fun run() {
                if (!listening) {
                    // A new recognition attempt could happen before this is triggered
                    playAnimation(TO_RIGHT, speakText)
                }
            }
        }, 3000L)
    }
    /**
     * Example: "Room two" and "room two" both become "room 2", so only one is kept; "Someone"
     * stays as it is because \b needs a whole word. Phrases over 40 characters are dropped and at
     * most four are kept.
     */
    private fun handleResults(results: ArrayList<String>?) {
        if (results == null) {return} // Make sure there is at least something in the recognition results bundle
        val filteredResults = ArrayList<String>()
        for (result in results) {
            var textResult = result.lowercase(Locale.ROOT)
            for (i in numbers.indices) {
                // Replace emitted numbers as words to Arabic numerals (two -> 2, for example)
                textResult = textResult.replace("\\b${numbers[i]}\\b".toRegex(), i.toString())
            }
            if (!filteredResults.contains(textResult) && textResult.length <= MAX_RESULT_LENGTH) {
                if (filteredResults.size < resultViews.size) { // Max amount of results
                    filteredResults.add(textResult)
                }
            }
        }

        // An empty list of alternatives also reaches this branch, not only one where every phrase
        // was too long.
        if (filteredResults.isEmpty()) {
            statusUpdate?.sendStatusUpdate(StatusCode.RESULTS_OVER_MAX_LENGTH)
            noResults(getString(R.string.cc_results_over_max_length_text, MAX_RESULT_LENGTH) )
            return
        }

        // Capitalizing happens after de-duplication, so the duplicate check compares lowercase
        // text.
        for (i in filteredResults.indices) {
            filteredResults[i] = filteredResults[i].capitalize(Locale.ROOT)
        }

        displayResults(filteredResults)
    }

    /**
     * Only the first filteredResults.size views are filled; the others keep the GONE they got from
     * the previous ACCEPTED animation.
     */
    private fun displayResults(filteredResults: List<String>) {
        statusUpdate?.sendStatusUpdate(StatusCode.LISTENING_FINISHED)

        // Display the results
        for (i in filteredResults.indices) {
            val resultView = resultViews[i]
            resultView.text = "“" + filteredResults[i] + "”"
            resultView.visibility = View.VISIBLE
        }
        cancelBtn.visibility = View.VISIBLE
        speakButton.visibility = View.INVISIBLE // Don't use GONE b/c we want the buttons to take up the same amount of space
        speakText.visibility = View.INVISIBLE
        volumeCircle.visibility = View.INVISIBLE
        buttonRecord.visibility = View.INVISIBLE
        // Leaves listening true while results are on screen, so a pending delayed hide of the
        // prompt is skipped; tapping a result or cancel sets it back to false.
        enableListening(true)
    }
}
