package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.administration.user.User;

import java.util.List;
import java.util.Set;

/**
 * Keeps the activity redirections of deactivated users.
 */
public interface ActivityRedirectionService {

    /** @return the users an activity of this type goes to instead of the user (empty if none) */
    Set<User> getRedirections(String userName, String processDefId, String activityDefId);

    /** @return the redirections away from the user */
    List<ActivityRedirection> getRedirections(String userName);

    /** @return the redirections away from the user for activities of this type */
    List<ActivityRedirection> getUserRedirectionsToActivity(String userName, String processDefId, String activityDefId);

    /** @return the redirections that send activities to the user */
    List<ActivityRedirection> getRedirectionsTo(String userName);

    /** @return the redirections that send activities to the group */
    List<ActivityRedirection> getRedirectionsToGroup(String groupName);

    /** @throws com.valdador.pwfl.util.exception.ServiceException without a target user or group */
    Long createActivityRedirection(ActivityRedirection redirection);

    void updateActivityRedirection(ActivityRedirection redirection);

    /** Replaces every redirection away from the user with the given ones. */
    void updateActivityRedirections(List<ActivityRedirection> redirections, String userName);

    void deleteActivityRedirection(ActivityRedirection redirection);

    void deleteRedirectionsForUser(String userName);
}
