package com.valdador.pwfl.workflow.activity.sequential.cache.activities;

import lombok.Value;

/**
 * A task list row as a sequence needs it: the activity, and whether it is still open (only open ones
 * can be worked on one after another).
 */
@Value
public class UserActivitySequentialMeta {

    String processId;
    String activityId;
    boolean open;
}
