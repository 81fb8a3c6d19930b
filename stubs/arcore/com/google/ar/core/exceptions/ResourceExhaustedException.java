/* Stand-in for ARCore's ResourceExhaustedException (see com.google.ar.core.Session); the stand-in never throws it. */
package com.google.ar.core.exceptions;

public class ResourceExhaustedException extends RuntimeException {
}
