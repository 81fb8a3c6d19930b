/*
 * Stand-in for React Native's ReactInstanceManager (see ReactPackage). The host hands in the
 * context once its JS side is up, and the waiting listeners are told.
 */
package com.facebook.react;

import com.facebook.react.bridge.ReactContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {
    private final List<ReactInstanceEventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile ReactContext currentReactContext;

    public ReactContext getCurrentReactContext() { return currentReactContext; }

    public void setupReactContext(ReactContext reactContext) {
        currentReactContext = reactContext;
        for (ReactInstanceEventListener listener : listeners) {
            listener.onReactContextInitialized(reactContext);
        }
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) { listeners.add(listener); }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) { listeners.remove(listener); }
}
