/*
 * Unchecked exception holding only a message; callers need not declare it, being a
 * RuntimeException.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks.exception;

public class ScheduledTaskNotAvailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ScheduledTaskNotAvailableException(String message) {
        super(message);
    }
}
