/* Stand-in for ARCore's UnavailableDeviceNotCompatibleException (see com.google.ar.core.Session); the stand-in never throws it. */
package com.google.ar.core.exceptions;

public class UnavailableDeviceNotCompatibleException extends UnavailableException {
    public UnavailableDeviceNotCompatibleException() { super("The device is not compatible."); }
}
