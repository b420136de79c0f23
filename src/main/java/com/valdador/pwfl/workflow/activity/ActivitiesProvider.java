package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;

import java.util.List;

/**
 * One page of a user's activities of one kind (open, new, finished…), with the number of all of them.
 * An empty list of process definition ids means activities of every process.
 */
@FunctionalInterface
public interface ActivitiesProvider<T extends UserActivity> {

    CountedResult<T> getActivities(String userName, List<String> processDefinitionIds, Integer start, Integer limit,
            String sortBy, SortDirection sortDirection);
}
