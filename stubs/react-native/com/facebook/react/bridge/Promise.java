/* Stand-in for React Native's Promise (see com.facebook.react.ReactPackage): the JavaScript side implements it. */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
}
