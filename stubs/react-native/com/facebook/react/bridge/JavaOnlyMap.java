/* Stand-in for React Native's JavaOnlyMap (see com.facebook.react.ReactPackage): a map that prints as {key=value, ...}. */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override public void putString(String key, String value) { values.put(key, value); }

    @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }

    @Override public String toString() { return values.toString(); }
}
