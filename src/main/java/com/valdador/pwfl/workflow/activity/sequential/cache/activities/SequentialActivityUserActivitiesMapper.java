/*
 * Turns task list rows, open or finished, into the process and activity ids of a sequence. Both
 * kinds of row first become UserActivitySequentialMeta with an open flag, and map keeps only the
 * open ones, in list order.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache.activities;

import com.valdador.pwfl.workflow.activity.FinishedUserActivity;
import com.valdador.pwfl.workflow.activity.UserActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Turns task list rows into the activities of a sequence; a sequence holds only the open ones.
 */
@Component
public class SequentialActivityUserActivitiesMapper {

    /**
     * An empty list gives an empty sequence.
     */
    public List<SequentialActivity> map(List<UserActivitySequentialMeta> activities) {
        return activities
            .stream()
            .filter(UserActivitySequentialMeta::isOpen)
            .map(activity -> new SequentialActivity(activity.getProcessId(), activity.getActivityId()))
            .collect(Collectors.toList());
    }

    /**
     * Every row is marked open, so the result has one activity per row, in the same order.
     */
    public List<SequentialActivity> mapOpenActivities(List<UserActivity> activities) {
        return map(activities
            .stream()
            .map(activity -> new UserActivitySequentialMeta(activity.getProcessId(), activity.getActivityId(), true))
            .collect(Collectors.toList()));
    }

    /**
     * Every row is marked not open, so map drops them all and the result is always empty; three
     * finished rows give an empty list.
     */
    public List<SequentialActivity> mapFinishedActivities(List<FinishedUserActivity> activities) {
        return map(activities
            .stream()
            .map(activity -> new UserActivitySequentialMeta(activity.getProcessId(), activity.getActivityId(), false))
            .collect(Collectors.toList()));
    }
}
