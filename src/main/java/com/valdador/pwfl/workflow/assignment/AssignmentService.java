package com.valdador.pwfl.workflow.assignment;

import java.util.List;
import java.util.Map;

/**
 * Moves and checks the assignments of activities to users.
 */
public interface AssignmentService {

    /**
     * Gives the user's open activities of this type to the new users.
     */
    void transferToUsers(String processDefId, String activityDefId, String oldUser, List<String> newUsers);

    /**
     * Gives the user's open activities of this type to the members of the groups.
     */
    void transferToGroups(String processDefId, String activityDefId, String oldUser, List<String> newGroups);

    /**
     * @return the user's assignments of open activities of this type, one map a row
     */
    List<Map<String, Object>> getAssignments(String processDefId, String activityDefId, String userName);

    /**
     * Assigns the activity to the user too, if the user does not hold it yet.
     */
    void assignActivityToUser(String processId, String activityId, String userName) throws Exception;

    /**
     * @return whether the activity is assigned to the user
     */
    boolean isAssignedToUser(String processId, String activityId, String userName);
}
