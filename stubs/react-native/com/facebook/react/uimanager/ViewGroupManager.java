/* Stand-in for React Native's ViewGroupManager (see com.facebook.react.ReactPackage). */
package com.facebook.react.uimanager;

import android.view.ViewGroup;

public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T, ReactShadowNode> {
}
