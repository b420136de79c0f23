package com.valdador.pwfl.workflow.activity.internal.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of a user's task list as the client gets it (and posts it back for an export): the process
 * and activity, their translated names, the date, the status, the assignees and the process fields.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserActivityDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String processId;
    private String activityId;
    private String packageId;
    private String processDefId;
    private String activityDefId;
    private String processName;
    private String processDescription;
    private String activityName;
    private Date activityDate;
    private UserActivityStatus status;
    private List<String> assignees;
    private Map<String, String> processFields;
}
