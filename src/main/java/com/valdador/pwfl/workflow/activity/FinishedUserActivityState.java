package com.valdador.pwfl.workflow.activity;

/**
 * The kinds of activities a user finished (by the status of their acceptance); the path is the URL
 * segment that names it.
 */
public enum FinishedUserActivityState {
    FINISHED("finished"),
    FAILED("failed"),
    SUCCESSFUL("successful"),
    PROCESSING("processing");

    private final String path;

    FinishedUserActivityState(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
