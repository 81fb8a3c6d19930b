/* Stand-in for React Native's ReactNativeHost (see ReactPackage): it owns one instance manager. */
package com.facebook.react;

import android.app.Application;

public class ReactNativeHost {
    private final ReactInstanceManager reactInstanceManager = new ReactInstanceManager();

    public ReactNativeHost(Application application) { }

    public ReactInstanceManager getReactInstanceManager() { return reactInstanceManager; }
}
