package com.valdador.pwfl.workflow.activity.internal.dto;

/**
 * The status a task list shows for an activity: open (not started, running, suspended) or finished
 * with the outcome of its acceptation.
 */
public enum UserActivityStatus {
    OPEN_NOT_STARTED,
    OPEN_RUNNING,
    OPEN_SUSPENDED,
    FINISHED_SUCCESSFUL,
    FINISHED_FAILED,
    FINISHED_PROCESSING
}
