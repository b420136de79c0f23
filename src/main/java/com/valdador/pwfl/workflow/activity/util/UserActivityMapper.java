package com.valdador.pwfl.workflow.activity.util;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.FinishedUserActivity;
import com.valdador.pwfl.workflow.activity.UserActivity;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivityDto;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivityStatus;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Turns a task list's activities into the rows the client gets, and formats their process fields and
 * assignees for an export.
 */
@Component
public class UserActivityMapper {

    /**
     * The row of the activity; the activity's name is translated for the locale from the process's
     * package (the stored name when there is no translation).
     */
    public UserActivityDto toUserActivityDto(UserActivity activity, Locale locale) {
        String activityName = activity.getActivityName();
        if (activity.getPackageId() != null && activity.getProcessDefId() != null && activity.getActivityDefId() != null) {
            String key = XpdlKey.forPackage(activity.getPackageId()).forProcess(activity.getProcessDefId())
                .forActivity(activity.getActivityDefId()).getKey();
            String translated = new I18Nxpdl(locale).getStringSilent(key);
            if (!key.equals(translated)) {
                activityName = translated;
            }
        }
        return UserActivityDto.builder()
            .processId(activity.getProcessId())
            .activityId(activity.getActivityId())
            .packageId(activity.getPackageId())
            .processDefId(activity.getProcessDefId())
            .activityDefId(activity.getActivityDefId())
            .processName(activity.getProcessName())
            .processDescription(activity.getProcessDescription())
            .activityName(activityName)
            .activityDate(activity.getActivityDate())
            .status(statusOf(activity))
            .assignees(activity.getAssignees())
            .processFields(activity.getProcessFields())
            .build();
    }

    private static UserActivityStatus statusOf(UserActivity activity) {
        if (activity instanceof FinishedUserActivity && ((FinishedUserActivity) activity).getStatusType() != null) {
            switch (((FinishedUserActivity) activity).getStatusType()) {
                case FAILED:
                    return UserActivityStatus.FINISHED_FAILED;
                case PROCESSING:
                    return UserActivityStatus.FINISHED_PROCESSING;
                default:
                    return UserActivityStatus.FINISHED_SUCCESSFUL;
            }
        }
        if (activity.getState() == ActivityState.RUNNING) {
            return UserActivityStatus.OPEN_RUNNING;
        } else if (activity.getState() == ActivityState.NOT_STARTED) {
            return UserActivityStatus.OPEN_NOT_STARTED;
        } else if (activity.getState() == ActivityState.SUSPENDED) {
            return UserActivityStatus.OPEN_SUSPENDED;
        }
        return null;
    }

    /**
     * The process fields as "name: value", one a line in a spreadsheet (xlsx), else separated by
     * "; " (csv and pdf cells stay on one line).
     */
    public String formatProcessFields(Map<String, String> processFields, String extension) {
        if (processFields == null) {
            return "";
        }
        String separator = "xlsx".equalsIgnoreCase(extension) ? "\n" : "; ";
        return processFields.entrySet().stream()
            .map(field -> field.getKey() + ": " + (field.getValue() == null ? "" : field.getValue()))
            .collect(Collectors.joining(separator));
    }

    /** The assignees' user names, separated by commas. */
    public String formatAssignees(List<String> assignees) {
        return assignees == null ? "" : String.join(", ", assignees);
    }
}
