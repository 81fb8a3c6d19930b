/*
 * Stand-in for React Native's ReactContext (see com.facebook.react.ReactPackage). The JavaScript
 * modules are the ones that the host registers; the current activity is the one last resumed.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, JavaScriptModule> jsModules = new ConcurrentHashMap<>();
    private volatile Activity currentActivity;

    public ReactContext(Context base) { super(base); }

    public <T extends JavaScriptModule> void registerJSModule(Class<T> jsInterface, T module) {
        jsModules.put(jsInterface, module);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(jsModules.get(jsInterface));
    }

    public void onHostResume(Activity activity) { currentActivity = activity; }

    public Activity getCurrentActivity() { return currentActivity; }
}
