/*
 * Stand-in for SystemException of the maker's io.wellazo.core library, which no registry serves:
 * only the members this project calls.
 */
package io.wellazo.core.exception;

/**
 * An unchecked wrapper for a checked error of the system (I/O, reflection, class loading).
 */
public class SystemException extends RuntimeException {
    public SystemException(Throwable cause) {
        super(cause);
    }
}
