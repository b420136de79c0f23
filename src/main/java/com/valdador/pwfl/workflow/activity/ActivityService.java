package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.util.List;
import java.util.Map;

/**
 * Works with the activities of running processes through the workflow engine: opens and accepts
 * them, reads and writes their variables, changes their state and records delegations.
 */
public interface ActivityService {

    /**
     * @param joins associations to fetch with the activity (e.g. "assignments", "process")
     * @return the activity, or null if there is none with that id
     */
    Activity getActivity(String processId, String activityId, String... joins);

    /**
     * Opens the activity for the user, who must be assigned to it: the user connects to the engine
     * with the password, and a not started activity becomes running.
     *
     * @throws UserIsNotAssignedToActivityException when the user is not assigned to the activity
     * @throws ActivityAlreadyCompletedException when the activity is closed
     * @throws ActivityIsSuspendedException when the activity is suspended
     */
    void openActivity(String userName, String userPassword, String processId, String activityId)
            throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException;

    /**
     * Opens the activity for the assigned user as the engine's administrator does it for automatic
     * acceptation, without the user's password.
     */
    void openActivity(String userName, String processId, String activityId)
            throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException;

    /** Accepts (completes) the activity with the definition's action and variables. */
    void acceptActivity(AcceptationDefinition definition);

    /** @return the process variables as the activity sees them */
    Map<String, Object> getActivityContext(String processId, String activityId);

    /** Sets process variables through the activity. */
    void setActivityContext(String processId, String activityId, Map<String, Object> activityContext);

    /** @return the names of the users the activity is assigned to */
    List<String> getAssignments(String processId, String activityId);

    /** @return the activity definition's name, or null if the process or activity definition is unknown */
    String getActivityName(String processDefId, String activityDefId);

    void changeState(String processId, String activityId, ActivityState state);

    void addActivityDelegation(DelegatedActivity delegatedActivity);

    /**
     * @return the delegation of the activity to the delegated user, or null; one of the two may be
     *         empty, not both
     */
    DelegatedActivity getActivityDelegation(String activityId, String delegatedUserName);

    /** Process definition ids of the user's open activities. */
    List<String> getProcessDefIdsForOpenActivitiesAssignedToUser(String userName);

    /** Process definition ids of the user's activities not opened yet. */
    List<String> getProcessDefIdsForNewActivitiesAssignedToUser(String userName);

    /** Process definition ids of the user's running activities. */
    List<String> getProcessDefIdsForRunningActivitiesAssignedToUser(String userName);

    /** Process definition ids of the user's activities that wait to start (suspended). */
    List<String> getProcessDefIdsForWaitingToStartActivitiesAssignedToUser(String userName);

    /** Process definition ids of the open activities the user holds in substitution of another. */
    List<String> getProcessDefIdsForActivitiesInSubstitutionAssignedToUser(String userName);

    /** Process definition ids of the user's open activities past their deadline. */
    List<String> getProcessDefIdsForActivitiesWithExceededDeadlineAssignedToUser(String userName);

    /** Process definition ids of the activities the user finished. */
    List<String> getProcessDefIdsForAllFinishedActivities(String userName);

    /** Process definition ids of the activities the user finished whose acceptation failed. */
    List<String> getProcessDefIdsForFailedFinishedActivities(String userName);

    /** Process definition ids of the activities the user finished successfully. */
    List<String> getProcessDefIdsForSuccessfulFinishedActivities(String userName);

    /** Process definition ids of the activities the user accepted whose acceptation still runs. */
    List<String> getProcessDefIdsForProcessingFinishedActivities(String userName);

    /** The delegations of the activity to the delegated user (every one, oldest first). */
    List<DelegatedActivity> getActivityDelegations(String activityId, String delegatedUserName);

    // the user's task lists by state (a page of them, and their number)
    com.valdador.pwfl.search.CountedResult<UserActivity> getOpenActivitiesAssignedToUser(String userName, List<String> processDefinitionIds,
            Integer start, Integer limit, String sortBy, com.valdador.pwfl.search.SortDirection sortDirection);

    com.valdador.pwfl.search.CountedResult<UserActivity> getNewActivitiesAssignedToUser(String userName, List<String> processDefinitionIds,
            Integer start, Integer limit, String sortBy, com.valdador.pwfl.search.SortDirection sortDirection);

    com.valdador.pwfl.search.CountedResult<UserActivity> getRunningActivitiesAssignedToUser(String userName, List<String> processDefinitionIds,
            Integer start, Integer limit, String sortBy, com.valdador.pwfl.search.SortDirection sortDirection);

    com.valdador.pwfl.search.CountedResult<UserActivity> getWaitingToStartActivitiesAssignedToUser(String userName, List<String> processDefinitionIds,
            Integer start, Integer limit, String sortBy, com.valdador.pwfl.search.SortDirection sortDirection);

    com.valdador.pwfl.search.CountedResult<UserActivity> getActivitiesInSubstitutionAssignedToUser(String userName, List<String> processDefinitionIds,
            Integer start, Integer limit, String sortBy, com.valdador.pwfl.search.SortDirection sortDirection);

    com.valdador.pwfl.search.CountedResult<UserActivity> getOpenActivitiesWithExceededDeadlineAssignedToUser(String userName,
            List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, com.valdador.pwfl.search.SortDirection sortDirection);

    com.valdador.pwfl.search.CountedResult<FinishedUserActivity> getAllFinishedActivitiesForUser(String userName, List<String> processDefinitionIds,
            Integer start, Integer limit, String sortBy, com.valdador.pwfl.search.SortDirection sortDirection);

    com.valdador.pwfl.search.CountedResult<FinishedUserActivity> getFailedFinishedActivitiesForUser(String userName, List<String> processDefinitionIds,
            Integer start, Integer limit, String sortBy, com.valdador.pwfl.search.SortDirection sortDirection);

    com.valdador.pwfl.search.CountedResult<FinishedUserActivity> getSuccessfulFinishedActivitiesForUser(String userName, List<String> processDefinitionIds,
            Integer start, Integer limit, String sortBy, com.valdador.pwfl.search.SortDirection sortDirection);

    com.valdador.pwfl.search.CountedResult<FinishedUserActivity> getProcessingFinishedActivitiesForUser(String userName, List<String> processDefinitionIds,
            Integer start, Integer limit, String sortBy, com.valdador.pwfl.search.SortDirection sortDirection);

    Long countOpenActivitiesAssignedToUser(String userName, List<String> processDefinitionIds);

    Long countNewActivitiesAssignedToUser(String userName, List<String> processDefinitionIds);

    Long countRunningActivitiesAssignedToUser(String userName, List<String> processDefinitionIds);

    Long countWaitingToStartActivitiesAssignedToUser(String userName, List<String> processDefinitionIds);

    Long countActivitiesInSubstitutionAssignedToUser(String userName, List<String> processDefinitionIds);

    Long countOpenActivitiesWithExceededDeadlineAssignedToUser(String userName, List<String> processDefinitionIds);

    Long countAllFinishedActivitiesForUser(String userName, List<String> processDefinitionIds);

    Long countFailedFinishedActivitiesForUser(String userName, List<String> processDefinitionIds);

    Long countSuccessfulFinishedActivitiesForUser(String userName, List<String> processDefinitionIds);

    Long countProcessingFinishedActivitiesForUser(String userName, List<String> processDefinitionIds);
}
