/*
 * Registers this library's native pieces with React Native. It adds one view manager, which
 * renders the "RNCCView" component, and one native module, "RNCCModule". Both are built from the
 * application context that the host passes in.
 */
package se.zenvoza.cubicasa

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode

class RNCCPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<com.facebook.react.uimanager.ViewManager<out View, out ReactShadowNode<*>>> {
    // A new ViewManager is created on each call, and it keeps the React application context for
    // launching activities later.
    return mutableListOf<com.facebook.react.uimanager.ViewManager<out View, out ReactShadowNode<*>>>(ViewManager(reactContext))
  }

  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    return mutableListOf<NativeModule>(RNCCScan(reactContext))
  }

}
