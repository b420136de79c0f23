package com.valdador.pwfl.workflow.support.exception;

/**
 * Thrown by a ReadFileEvent to refuse a file to its reader; the message is what the reader is
 * shown instead of the file.
 */
public class ReadFileEventException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReadFileEventException(String message) {
        super(message);
    }

    public ReadFileEventException(String message, Throwable cause) {
        super(message, cause);
    }
}
