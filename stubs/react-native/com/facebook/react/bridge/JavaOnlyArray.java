/* Stand-in for React Native's JavaOnlyArray (see com.facebook.react.ReactPackage): the arguments of a command. */
package com.facebook.react.bridge;

public class JavaOnlyArray implements ReadableArray {
    private final Object[] values;

    private JavaOnlyArray(Object[] values) { this.values = values; }

    public static JavaOnlyArray of(Object... values) { return new JavaOnlyArray(values); }

    @Override public int getInt(int index) { return ((Number) values[index]).intValue(); }

    @Override public String getString(int index) { return (String) values[index]; }
}
