/* Stand-in for ARCore's UnavailableException (see com.google.ar.core.Session): the AR runtime can't serve a session. */
package com.google.ar.core.exceptions;

public class UnavailableException extends RuntimeException {
    public UnavailableException(String message) { super(message); }
}
