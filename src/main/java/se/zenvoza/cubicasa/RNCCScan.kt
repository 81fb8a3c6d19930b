/*
 * Exposes a single promise-based query to JavaScript, under the name "RNCCModule", that reports
 * whether ARCore is available on the device.
 */
package se.zenvoza.cubicasa

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.ar.core.ArCoreApk

class RNCCScan constructor(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  val mReactContext: ReactApplicationContext = reactContext
  override fun getName(): String {
    return "RNCCModule"
  }

  @ReactMethod
  fun isARSupported(promise: Promise) {
    // The promise always resolves, never rejects, and carries the availability enum's name as a
    // string, so JavaScript compares names rather than a boolean.
    promise.resolve(ArCoreApk.getInstance().checkAvailability(mReactContext).toString())
  }
}
