package com.valdador.pwfl.workflow.activity;

/**
 * A kind of activity: one activity definition of a process definition, with the participant
 * (role) that performs it.
 */
public class ActivityType {

    private String processDefId;
    private String activityDefId;
    private String name;
    private String description;
    private String participantId;

    public ActivityType() {
    }

    public ActivityType(String processDefId, String activityDefId, String name, String description, String participantId) {
        this.processDefId = processDefId;
        this.activityDefId = activityDefId;
        this.name = name;
        this.description = description;
        this.participantId = participantId;
    }

    public String getProcessDefId() {
        return processDefId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    public String getActivityDefId() {
        return activityDefId;
    }

    public void setActivityDefId(String activityDefId) {
        this.activityDefId = activityDefId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The id of the participant (role) of the process definition that performs the activity. */
    public String getParticipantId() {
        return participantId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }
}
