/*
 * Stand-in for React Native's ViewManager (see com.facebook.react.ReactPackage). createView makes
 * a view under its React tag; props and commands come from the host as direct calls.
 */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;

import java.util.Map;

public abstract class ViewManager<T extends View, C extends ReactShadowNode> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        return view;
    }

    public Map<String, Integer> getCommandsMap() { return null; }

    public void receiveCommand(T root, String commandId, ReadableArray args) { }
}
