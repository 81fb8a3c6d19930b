/*
 * A React Native view manager for the "RNCCView" component. It renders a plain FrameLayout and
 * responds to three commands from JavaScript: create puts a CustomFragement into the view with the
 * given id, scan checks camera permission and ARCore then starts ScanActivity, and replay starts
 * ViewScanActivity with a scan folder path. Props are stored on the manager instance rather than
 * per view, and only speechRecEnabled is passed on, as an extra on the scan intent. Every action
 * takes the current React activity cast to FragmentActivity.
 */
package se.zenvoza.cubicasa

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.util.Log
import android.view.Choreographer
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.annotations.ReactPropGroup
import com.google.ar.core.ArCoreApk
import java.io.Serializable

class ViewManager(private val reactContext: ReactApplicationContext) : ViewGroupManager<FrameLayout>() {
  override fun getName() = REACT_CLASS

  /**
   * Filled by setStyle; manuallyLayoutChildren requires both to be set.
   */
  private var propWidth: Int? = null
  private var propHeight: Int? = null
  /**
   * Starts as false and becomes null if JavaScript passes null; it is sent as ScanActivity's
   * "speechRecEnabled" extra.
   */
  private var propSpeechRecEnabled: Boolean? = false;
  /**
   * Passed to ArCoreApk.requestInstall. It becomes false after the first INSTALL_REQUESTED, so
   * later calls report the outcome rather than prompting again.
   */
  private var mUserRequestedInstall = true
  /**
   * Permissions asked for once already: asked again without a rationale, they were refused for good.
   */
  private val requestedPermissions = mutableSetOf<String>()

  override fun createViewInstance(reactContext: ThemedReactContext) =
    FrameLayout(reactContext)

  override fun getCommandsMap(): Map<String, Int> {
    // JavaScript sends these ids back as strings, and receiveCommand parses them.
    return mapOf("create" to COMMAND_CREATE, "scan" to COMMAND_SCAN, "replay" to COMMAND_REPLAY);
  }

  override fun receiveCommand(root: FrameLayout, commandId: String, args: ReadableArray?) {
    super.receiveCommand(root, commandId, args)

    // "1" maps to create, "2" to scan and "3" to replay. Unknown numbers do nothing, and
    // non-numeric ids throw NumberFormatException.
    when (commandId.toInt()) {
      // args must be non-null; its first element is the id of the container view that will hold
      // the fragment.
      COMMAND_CREATE -> createFragment(root, requireNotNull(args).getInt(0))
      COMMAND_SCAN -> openScan()
      COMMAND_REPLAY -> openReplay(requireNotNull(args).getString(0))

    }
  }

  @ReactPropGroup(names = ["width", "height"], customType = "Style")
  fun setStyle(view: FrameLayout, index: Int, value: Int) {
    // The index follows the order of names in the annotation: 0 is width and 1 is height.
    if (index == 0) {
      propWidth = value
    }
    if (index == 1) {
      propHeight = value
    }
  }

  @ReactProp(name = "speechRecEnabled")
  fun setSpeechRecEnabled(view: FrameLayout, speechRecEnabled: Boolean?) {
    propSpeechRecEnabled = speechRecEnabled;
  }

  fun createFragment(root: FrameLayout, reactNativeViewId: Int) {
    val fragment = CustomFragement();
    val activity = reactContext.currentActivity as FragmentActivity
    setupLayout(root.findViewById(reactNativeViewId))
    // The fragment is placed in the view with id reactNativeViewId and tagged with that id as a
    // string; commit() applies it asynchronously.
    activity.supportFragmentManager.beginTransaction().replace(reactNativeViewId, fragment, reactNativeViewId.toString()).commit()
  }

  fun openScan() {
    if (ContextCompat.checkSelfPermission(
        reactContext,
        Manifest.permission.CAMERA
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      // openScan stops here. Starting the scan takes another scan command after the permission is
      // granted.
      requestPermission(Manifest.permission.CAMERA, 123, true)
      return;
    }

    // Stops when ARCore is not installed or its install has only just been requested.
    if (!arCoreIsInstalledAndUpToDate()) {
      return
    }
    val cubiCaptureIntent = Intent(reactContext, ScanActivity::class.java)
    // Failures, such as a missing or non-FragmentActivity current activity, are only logged;
    // JavaScript receives no event.
    try {
      val activity = reactContext.currentActivity as FragmentActivity
      // The cast to Serializable picks the putExtra(String, Serializable) overload, which
      // ScanActivity reads back with extras.get.
      cubiCaptureIntent.putExtra("speechRecEnabled", propSpeechRecEnabled as Serializable?)
      activity.startActivity(cubiCaptureIntent)

    } catch (e: Exception) {
      Log.d("RNCCScan VIEW_MANAGER openScanError", e.message.toString())
    }
  }

  fun openReplay(scanFolder: String) {
    Log.d("RNCCScan VIEW_MANAGER scanFolder", scanFolder)
    try {
      // The path string comes from the replay command's first argument.
      val viewScanActivityIntent = Intent(reactContext, ViewScanActivity::class.java)
      viewScanActivityIntent.putExtra("scanFolder", scanFolder)
      val activity = reactContext.currentActivity as FragmentActivity
      activity.startActivity(viewScanActivityIntent)
    } catch (e: Exception) {
      Log.d("RNCCScan VIEW_MANAGER openReplay error", e.message.toString())
    }

  }

  private fun requestPermission(
    permission: String,
    requestCode: Int,
    openSettings: Boolean
  ) {
    val activity = reactContext.currentActivity as FragmentActivity
    // If no rationale is expected on the first request, the system dialog is shown. If the user has
    // refused before (a rationale, or none on a later request), the app's settings page opens with
    // a toast instead.
    if (!activity.shouldShowRequestPermissionRationale(permission) && requestedPermissions.add(permission)) {
      // no rationale needed, ask for the permission directly
      ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    } else {  // user has denied the permission request before
      if (openSettings) {
        val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS)
        // A "package" URI built from this app's package name makes the settings screen open on
        // this app.
        intent.data = Uri.fromParts("package", reactContext.packageName, null)
        activity.startActivity(intent)
        Toast.makeText(reactContext, "Please grant permission", Toast.LENGTH_SHORT).show()
      }
    }
  }

  /**
   * Returns true only for INSTALLED; any other status leaves it false.
   */
  private fun arCoreIsInstalledAndUpToDate(): Boolean {
    var installStatus = false
    val activity = reactContext.currentActivity as FragmentActivity
    when (ArCoreApk.getInstance().requestInstall(activity, mUserRequestedInstall)) {
      ArCoreApk.InstallStatus.INSTALLED -> {
        // Already installed - proceed happily
        installStatus = true
      }
      // INSTALL_REQUESTED means ARCore's install flow has started, so this attempt returns false
      // and a later scan command checks again.
      ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
        // Awaits user to decide to install

        mUserRequestedInstall = false
        installStatus = false
      }
    }
    return installStatus
  }

  fun setupLayout(view: View) {
    // The callback re-posts itself on every frame, so a global-layout pass is dispatched on each
    // frame from then on.
    Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {

      override fun doFrame(frameTimeNanos: Long) {
        manuallyLayoutChildren(view)
        view.viewTreeObserver.dispatchOnGlobalLayout()
        Choreographer.getInstance().postFrameCallback(this)
      }
    })
  }

  private  fun manuallyLayoutChildren(view: View) {
    // propWidth and propHeight coming from react-native props
    val width = requireNotNull(propWidth)
    val height = requireNotNull(propHeight)

    // Both sizes are EXACTLY specs, so the view gets exactly the prop values; width 300 and height
    // 200 give a 300×200 layout at the origin.
    view.measure(
      View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))

    view.layout(0, 0, width, height)
  }
  companion object {
    private const val REACT_CLASS = "RNCCView"
    /**
     * These ids must match getCommandsMap and the numeric strings JavaScript sends.
     */
    private const val COMMAND_CREATE = 1
    private const val COMMAND_SCAN = 2
    private const val COMMAND_REPLAY = 3

  }
}
