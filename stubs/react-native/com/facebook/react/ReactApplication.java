/* Stand-in for React Native's ReactApplication (see ReactPackage). */
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
