package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.search.CountedResult;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Finds activities of running and finished processes.
 */
public interface ActivityFinder {

    /** @return the activity, or null */
    Activity getActivity(String processId, String activityId, String... joins);

    /** @return the activities assigned to the user, newest first */
    List<Activity> findActivitiesAssignedToUser(String userName, String... joins);

    /** @return a page of the activities assigned to the user, newest first, with their count */
    CountedResult<Activity> findActivitiesAssignedToUser(String userName, Integer start, Integer limit, String... joins);

    /** @return the activities of the process assigned to the user, newest first */
    List<Activity> findActivitiesAssignedToUserFromProcess(String userName, String processId, String... joins);

    /** @return a page of the closed activities the user performed, the last changed first */
    CountedResult<Activity> findActivitiesExecutedByUser(String userName, Integer start, Integer limit, String... joins);

    /** @return the closed activities of the process the user performed, the last changed first */
    List<Activity> findActivitiesExecutedByUserFromProcess(String userName, String processId);

    /** @return the open activities of the process */
    List<Activity> findOpenedActivities(String processId);

    /** @return the activities of the process created after the given (closed) one */
    List<Activity> findNextActivities(String processId, String activityId);

    List<Activity> findByProcessId(String processId, String... joins);

    /** @return the activity of the process whose state changed last, or null */
    Activity findLastActivity(String processId);

    /** @param dc criteria on ActivityEntity */
    List<Activity> findByCriteria(DetachedCriteria dc);

    /** @param dc criteria on ActivityEntity; @return the first match or null */
    Activity findOne(DetachedCriteria dc);
}
