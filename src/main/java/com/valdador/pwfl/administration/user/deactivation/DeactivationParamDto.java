package com.valdador.pwfl.administration.user.deactivation;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A deactivation request kept as plain names (users, groups, process and activity ids), so it can be
 * stored and carried out later without loaded entities.
 */
@Getter
@Setter
public class DeactivationParamDto {

    private String userName;
    private List<ProcessParamDto> processes;
    private String delegationUser;
    private String notificationUser;
    private String reportUser;
    private String viewUser;
    private String otherActivitiesUser;
    private String favouriteSetsUser;
    private Boolean skipSubstitutions;
    private Boolean skipNotifications;
    private Boolean performConcurrently;
    private List<ExtraTransferParamDto> extraTransfers;

    /** One process type with its participants. */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ProcessParamDto {
        private String name;
        private String processDefId;
        private String description;
        private String packageId;
        private List<ParticipantParamDto> participants;
    }

    /** One participant of a process type with its activities. */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ParticipantParamDto {
        private String id;
        private String name;
        private List<ActivityParamDto> activities;
    }

    /** One activity and the user names (or group names when group) it is handed over to. */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ActivityParamDto {
        private String name;
        private String activityDefId;
        private boolean assigned;
        private boolean group;
        private List<String> assignments;
    }

    /** One extra transfer: what (id) goes to which user (user name). */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ExtraTransferParamDto {
        private String id;
        private String userName;
    }
}
