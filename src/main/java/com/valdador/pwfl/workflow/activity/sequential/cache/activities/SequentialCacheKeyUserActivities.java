package com.valdador.pwfl.workflow.activity.sequential.cache.activities;

import lombok.Value;

/**
 * The key of a session's sequence of task list activities.
 */
@Value
public class SequentialCacheKeyUserActivities {

    String sessionId;
}
