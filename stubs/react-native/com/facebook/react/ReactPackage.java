/*
 * Stand-in for React Native's ReactPackage. React Native's bridge (WritableNativeMap and the
 * rest) is JNI code and its JS runtime is native, so neither loads on a JVM; the files under
 * stubs/react-native hold only the members that this library and its example host call.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    List<ViewManager> createViewManagers(ReactApplicationContext reactContext);
}
