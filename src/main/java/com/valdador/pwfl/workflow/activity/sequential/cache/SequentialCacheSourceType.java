package com.valdador.pwfl.workflow.activity.sequential.cache;

/**
 * Where a cached sequence of activities came from.
 */
public enum SequentialCacheSourceType {
    /** A user's task list. */
    USER_ACTIVITIES
}
