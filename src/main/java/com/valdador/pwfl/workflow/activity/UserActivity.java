package com.valdador.pwfl.workflow.activity;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * An activity as a user's task list shows it: its process, name, date (when it came to the user), its
 * state, the users assigned to it and the process's fields (variable id to value).
 */
@Data
public class UserActivity {

    private String processId;
    private String activityId;
    private String packageId;
    private String processDefId;
    private String activityDefId;
    private String processName;
    private String processDescription;
    private String activityName;
    private Date activityDate;
    private ActivityState state;
    private List<String> assignees;
    private Map<String, String> processFields;
}
