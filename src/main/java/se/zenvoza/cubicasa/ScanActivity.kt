/*
 * Hosts a CubiCapture fragment in a landscape, screen-on activity and relays its capture events to
 * JavaScript as "onScanStatusChange" events. onCreate reads order info, property type and
 * speech-recognition settings from intent extras and registers this activity as the fragment's
 * callback. The getFile and getStatus callbacks then fill in shared state: the saving and saved
 * flags, the scan folder and the last error. When status 5 arrives, that state decides whether a
 * success or fail event goes out before the activity finishes. dispatchEvent sends each event at
 * once if the React context exists, or defers it until the context is initialized.
 */
package se.zenvoza.cubicasa

import android.Manifest
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import cubi.casa.cubicapture.CubiCapture
import cubi.casa.cubicapture.CubiEventListener
import cubi.casa.cubicapture.PropertyType
import cubi.casa.cubicapture.StatusCode
import cubi.casa.cubicapture.TrueNorth
import se.zenvoza.R
import java.io.File

class ScanActivity : ReactActivity(), CubiEventListener {

  /**
   * Assigned in onCreate from the layout's fragment; onWindowFocusChanged relies on it already
   * being set.
   */
  private lateinit var cubiCapture: CubiCapture
  /**
   * Becomes true on status 2 and is never reset, so the back button stays disabled for the rest of
   * this activity's life.
   */
  private var saving = false
  /**
   * Set by status 4. A success event is sent only if this is true and scanFolder is non-null.
   */
  private var saved = false
  /**
   * Delivered by getFile with code 1; while null, status 5 cannot report success.
   */
  private var scanFolder: File? = null
  /**
   * Holds the description from the latest error status or from status 7, and later calls overwrite
   * it; it becomes the fail event's errorMessage.
   */
  private var errorMessage: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.cubi_capture_layout)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

    // You can pass an order in the extras of the intent that starts this activity.
    // If you do it incorrectly or don't do it at all, the default of "StreetName" will be used.
    val orderInfo = getOrderInfoFromExtras()

    // Set the fragment up with order info
    cubiCapture = supportFragmentManager.findFragmentById(R.id.cubiFragment) as CubiCapture
    // From here on, the fragment calls this activity's getFile and getStatus.
    cubiCapture.registerCallback(this)
    cubiCapture.trueNorth = TrueNorth.ENABLED

    // Tells the CubiCapture module whether location permission is granted so it can use GPS in the
    // Capture Flow
    cubiCapture.requestLocationServices = permissionIsGranted(Manifest.permission.ACCESS_FINE_LOCATION)

    // The scan folder is the name of the scan (AND) the name of the folder for housing a scan.
    cubiCapture.scanFolderName = orderInfo[0]

    // All Scans Folder is the location in the local storage for where it saves the scans.
    cubiCapture.allScansFolder = getExternalFilesDir(null)

    // getOrderInfoFromExtras always returns exactly seven strings, so indices 0 to 6 exist, and
    // the first entry is also used as the scan folder name.
    cubiCapture.setOrderInfo(
      orderInfo[0],
      orderInfo[1],
      orderInfo[2],
      orderInfo[3],
      orderInfo[4],
      orderInfo[5],
      orderInfo[6]
    )
    // A missing extra yields null; a value of any other type throws ClassCastException.
    cubiCapture.propertyType = intent.extras?.get("propertyType") as PropertyType?
    // Expects a Boolean under "speechRecEnabled", the key that ViewManager.openScan puts on the
    // intent.
    cubiCapture.speechRecognitionEnabled = intent.extras?.get("speechRecEnabled") as Boolean
  }

  /**
   * Runs on every stop, including after finish() or when the app is backgrounded, so JavaScript
   * receives "hide" in addition to any success, fail or cancel event.
   */
  override fun onStop() {
    super.onStop()
    val params = Arguments.createMap()
    params.putString("status", "hide")
    dispatchEvent(params)
  }

  // A way you can easily check a users permissions
  fun Context.permissionIsGranted(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
  }

  /**
   * Takes the ReactInstanceManager from this ReactActivity's host; every event goes out under the
   * same name, "onScanStatusChange".
   */
  fun dispatchEvent(params: WritableMap) {
    val mReactInstanceManager = reactNativeHost.reactInstanceManager
    val reactContext = mReactInstanceManager.currentReactContext

    if (reactContext != null) {
      reactContext
        .getJSModule(RCTDeviceEventEmitter::class.java)
        .emit("onScanStatusChange", params)
    } else {
      // We need to wait for the initial JS context to load.
      mReactInstanceManager.addReactInstanceEventListener(object : ReactInstanceEventListener {
        override fun onReactContextInitialized(context: ReactContext) {
          context
            .getJSModule(RCTDeviceEventEmitter::class.java)
            .emit("onScanStatusChange", params)
          // The listener removes itself after one emission, so later context reloads do not send
          // these params again.
          mReactInstanceManager.removeReactInstanceEventListener(this)
        }
      })
    }
  }

  // Code 1 delivers the scan folder, code 2 the generated ZIP file.
  override fun getFile(code: Int, file: File) {
    // Codes other than 1 and 2 are ignored.
    if (code == 1) {
      scanFolder = file
    } else if (code == 2) {
      Log.d("RNCCScan ZIP FILE", file.path)
      // Emits {status: "zip", data: {dataUrl: <zip path>}}.
      val params = Arguments.createMap()
      params.putString("status", "zip")
      val data = Arguments.createMap()
      data.putString("dataUrl", file.path)
      params.putMap("data", data)
      dispatchEvent(params)
    }
  }

  // There are all sorts of "state" events that are fired throughout the module.
  // It is a great way to begin building user and application logic around the
  // flow of the end-to-end scanning process.
  override fun getStatus(code: Int, description: String) {
    Log.d("DEBUGTAG", "code: $code, description: $description")
    // Most codes only record state. Status 5 is the one that reports an outcome and closes the
    // activity.
    when (code) {
      StatusCode.SCAN_ENDED.code -> {
        // For example, status 2, then 4, then getFile code 1, then status 5 produces "success"
        // with the folder path. If 4 never arrives but an error was recorded, "fail" is sent
        // instead. If neither holds, no result event is sent.
        if (saved && scanFolder != null) {
          // send success event
          val params = Arguments.createMap()
          params.putString("status", "success")
          val data = Arguments.createMap()
          data.putString("scanFolder", scanFolder!!.path)
          params.putMap("data", data)
          dispatchEvent(params)
        } else if (errorMessage != null) {
          // send fail event
          val params = Arguments.createMap()
          params.putString("status", "fail")
          val data = Arguments.createMap()
          data.putString("errorMessage", errorMessage)
          params.putMap("data", data)
          dispatchEvent(params)
        }
        // Finishes even when no result event was sent.
        finish()
      }
      StatusCode.FINISHED_RECORDING.code -> {
        // The user has hit the save button. They can't interact with the controls further.
        saving = true
      }
      StatusCode.SAVING_COMPLETED.code -> {
        // The Save Process has completed.
        saved = true
      }
      // These codes only store the description; it is reported only if status 5 follows without a
      // completed save.
      StatusCode.NOT_ENOUGH_DATA.code, StatusCode.TRACKING_LOST_SHUTDOWN.code, StatusCode.STORAGE_FULL.code,
      StatusCode.SCAN_DRIFTED.code, StatusCode.ZIPPING_FAILED.code, StatusCode.ENCODER_FAILED.code,
      StatusCode.SAVING_FAILED.code, 105, StatusCode.NOT_COMPATIBLE_WITH_ARCORE.code -> {
        // Something has prevented the scan from proceeding. The description parameters
        // will have enough info for you
        errorMessage = description
      }
      StatusCode.ZIPPING_FINISHED.code -> {
        Log.d("RNCCScan ZIP FINISHED", "ZIP" + description)
        // Status 7 also overwrites errorMessage, so its description is what a later fail event
        // would carry.
        errorMessage = description
      }
      StatusCode.CANCELED.code -> {
        val params = Arguments.createMap()
        params.putString("status", "cancel")
        // After finish(), onStop will also send a "hide" event.
        dispatchEvent(params)
        finish()
      }
      else -> {
      }
    }
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // The fragment needs the activity itself along with the focus flag.
    cubiCapture.onWindowFocusChanged(hasFocus, this)
  }

  // Prevents the user from exiting while a scan is being saved.
  override fun onBackPressed() {
    if (!saving) {
      super.onBackPressed()
    }
  }

  /**
   * The result is always exactly seven strings. A 5-element or null "orderInfo" array falls back
   * to "StreetName" followed by six empty strings, and a 7-element array is returned as given.
   */
  private fun getOrderInfoFromExtras(): Array<String> {
    val orderInfoEmpty = arrayOf("StreetName", "", "", "", "", "", "")
    val extras = intent.extras
    if (extras != null && intent.hasExtra("orderInfo")) {
      val orderInfo = extras.getStringArray("orderInfo")
      if (orderInfo == null || orderInfo.size != 7) {
        return orderInfoEmpty
      }
      return orderInfo
    }
    return orderInfoEmpty
  }
}
