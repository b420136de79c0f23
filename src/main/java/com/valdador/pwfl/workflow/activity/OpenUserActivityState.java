package com.valdador.pwfl.workflow.activity;

/**
 * The kinds of open activities a user's task list shows; the path is the URL segment that names it.
 */
public enum OpenUserActivityState {
    OPEN("open"),
    NEW("new"),
    RUNNING("running"),
    WAITING_TO_START("waitingToStart"),
    IN_SUBSTITUTION("inSubstitution"),
    EXCEEDED_DEADLINE("exceededDeadline");

    private final String path;

    OpenUserActivityState(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
