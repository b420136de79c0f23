package com.talrarex.database.workflow.activities;

/**
 * An activity status read with the names of its process and activity and the definition ids
 * they come from (ActivityStatusManager's QUERY_STATUSES_WITH_NAMES rows, filled by alias). Not an
 * entity: it is only read.
 */
public class ActivityStatusExtended extends ActivityStatus {

    private String processName;
    private String activityName;
    private String processDefinitionId;
    private String activityDefinitionId;

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(String processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public String getActivityDefinitionId() {
        return activityDefinitionId;
    }

    public void setActivityDefinitionId(String activityDefinitionId) {
        this.activityDefinitionId = activityDefinitionId;
    }
}
