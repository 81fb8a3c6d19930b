/* Stand-in for ARCore's session Config (see Session): it holds the focus mode only. */
package com.google.ar.core;

public class Config {
    public enum FocusMode { FIXED, AUTO }

    private FocusMode focusMode = FocusMode.FIXED;

    public Config(Session session) { }

    public FocusMode getFocusMode() { return focusMode; }

    public Config setFocusMode(FocusMode focusMode) {
        this.focusMode = focusMode;
        return this;
    }
}
