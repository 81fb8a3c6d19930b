/*
 * Stand-in for ARCore's ArCoreApk (see Session): the AR runtime counts as installed and the
 * device as supported.
 */
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

public class ArCoreApk {
    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    public enum Availability { SUPPORTED_INSTALLED }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() { return INSTANCE; }

    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) {
        return InstallStatus.INSTALLED;
    }

    public Availability checkAvailability(Context context) { return Availability.SUPPORTED_INSTALLED; }
}
