package com.valdador.pwfl.web.controller.api.scheduledtasks.exception;

/**
 * The working hours (or the longest working time) of a scheduled task are not valid. The message is for the log;
 * the localized message is the translated text the editing screen shows to the user.
 */
public class ScheduledTaskInvalidHoursRangeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String localizedMessage;

    public ScheduledTaskInvalidHoursRangeException(String message, String localizedMessage) {
        super(message);
        this.localizedMessage = localizedMessage;
    }

    @Override
    public String getLocalizedMessage() {
        return localizedMessage != null ? localizedMessage : getMessage();
    }
}
