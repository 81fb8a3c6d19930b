/* Stand-in for ARCore's UnavailableArcoreNotInstalledException (see com.google.ar.core.Session): thrown while Session.simulatedArCoreMissing is set. */
package com.google.ar.core.exceptions;

public class UnavailableArcoreNotInstalledException extends UnavailableException {
    public UnavailableArcoreNotInstalledException() { super("The AR runtime is not installed."); }
}
