/*
 * Unchecked exception that carries only the message given to its constructor, with no cause
 * attached.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks.exception;

public class ScheduledTaskConcurrentModificationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ScheduledTaskConcurrentModificationException(String message) {
        super(message);
    }
}
