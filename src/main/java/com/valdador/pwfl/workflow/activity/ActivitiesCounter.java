package com.valdador.pwfl.workflow.activity;

import java.util.List;

/**
 * The number of a user's activities of one kind; an empty list of process definition ids means every
 * process.
 */
@FunctionalInterface
public interface ActivitiesCounter {

    Long countActivities(String userName, List<String> processDefinitionIds);
}
