/* Stand-in for ARCore's NotYetAvailableException (see com.google.ar.core.Session); the stand-in never throws it. */
package com.google.ar.core.exceptions;

public class NotYetAvailableException extends RuntimeException {
}
