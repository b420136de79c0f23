package com.valdador.pwfl.upgrade;

/**
 * The database schema does not match the version of the running system, or its upgrade is not
 * complete; the system must not start.
 */
public class IncompatibleVersionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IncompatibleVersionException(String message) {
        super(message);
    }
}
