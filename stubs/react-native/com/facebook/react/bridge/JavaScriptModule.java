/* Stand-in for React Native's JavaScriptModule (see com.facebook.react.ReactPackage): an interface that JavaScript implements. */
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
