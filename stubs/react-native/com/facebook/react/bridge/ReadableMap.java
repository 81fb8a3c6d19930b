/* Stand-in for React Native's ReadableMap (see com.facebook.react.ReactPackage). */
package com.facebook.react.bridge;

public interface ReadableMap {
}
