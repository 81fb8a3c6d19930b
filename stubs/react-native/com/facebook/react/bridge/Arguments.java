/*
 * Stand-in for React Native's Arguments (see com.facebook.react.ReactPackage). The real maps are
 * WritableNativeMap, JNI code that cannot load on a JVM.
 */
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() { return new JavaOnlyMap(); }
}
