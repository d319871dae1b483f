/*
 * Stand-in for ApplicationException of the maker's io.wellazo.core library, which no registry
 * serves: only the members this project calls.
 */
package io.wellazo.core.exception;

/**
 * An unchecked error of the application's own rules, with a message for the user.
 */
public class ApplicationException extends RuntimeException {
    public ApplicationException(String message) {
        super(message);
    }
}
