/* Stand-in for ARCore's DeadlineExceededException (see com.google.ar.core.Session); the stand-in never throws it. */
package com.google.ar.core.exceptions;

public class DeadlineExceededException extends RuntimeException {
}
