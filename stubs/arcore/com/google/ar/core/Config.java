/* Stand-in for ARCore's session Config (see Session): it holds the focus mode only, which the stand-in's images ignore. */
package com.google.ar.core;

public class Config {
    public enum FocusMode { FIXED, AUTO }

    private FocusMode focusMode = FocusMode.FIXED;

    public Config(Session session) { }

    public Config setFocusMode(FocusMode focusMode) {
        this.focusMode = focusMode;
        return this;
    }
}
