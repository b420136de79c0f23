/*
 * Carries a user-deactivation request from the web layer and turns it into either a Deactivation
 * entity or a DeactivationParamDto. convertToDeactivation walks the process, participant and
 * activity tree and resolves user and group names to entities inside one Hibernate transaction.
 * getActivity shares two per-call name caches with it, so a name assigned to many activities is
 * looked up once. convertToDeactivationParamDto does no lookups: it copies names and flags and
 * hands nested items to each DTO's own toParamDto.
 */
package com.valdador.pwfl.web.dto.userdeactivation;

import com.valdador.pwfl.administration.user.Deactivation;
import com.valdador.pwfl.administration.user.DeactivationActivity;
import com.valdador.pwfl.administration.user.DeactivationParticipant;
import com.valdador.pwfl.administration.user.DeactivationProcess;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.deactivation.DeactivationParamDto;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.springframework.transaction.support.TransactionTemplate;

@Getter
@Setter
public class DeactivationDto {

    /**
     * Name of the user being deactivated; passed to Deactivation.create and copied as is to the
     * param DTO.
     */
    private String userName;
    /**
     * Resolved as the substitution user in the entity but kept under the delegationUser name in
     * the param DTO.
     */
    private String delegationUser;
    private String viewUser;
    private String reportUser;

    private String notificationUser;
    /**
     * Copied into the param DTO through setOtherActivitiesUser.
     */
    private String otherAcitivitiesUser;
    private String favouriteSetsUser;

    /**
     * These two flags have no default, so a missing value reaches both targets as null;
     * performConcurrently alone starts as false.
     */
    private Boolean skipSubstitutions;
    private Boolean skipNotifications;
    private Boolean performConcurrently = false;


    /**
     * Both conversions stream this list and the process list without a null check, so each must be
     * set, even if empty.
     */
    private List<ExtraTransferDto> extraTransfers;
    private List<ProcessTypeDto> processes;
    /**
     * Read only by convertToDeactivation; the param DTO does not receive it.
     */
    private Boolean runInBackground;
    private Boolean runInScheduledTask = false;

    public static Deactivation convertToDeactivation(final DeactivationDto deactivationDto) {
        // All entity lookups below run inside one transaction on the Hibernate manager, and the
        // Deactivation built in the callback is what execute returns.
        TransactionTemplate template = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
        return template.execute(status -> {
            // Name-to-entity caches that live for this call only and are filled by getActivity;
            // the top-level users further down are looked up without them.
            Map<String, User> cachedUsers = new HashMap<>();
            Map<String, UserGroup> cachedGroups = new HashMap<>();

            List<DeactivationProcess> processes = new ArrayList<>();
            List<ProcessTypeDto> processesDto = deactivationDto.getProcesses();
            // Inner lists are built first, activities, then their participant, then its process,
            // so each DeactivationProcess is created with complete children.
            for (ProcessTypeDto processDto : processesDto) {
                List<DeactivationParticipant> participants = new ArrayList<>();
                List<ParticipantDto> participantsDto = processDto.getChildren();
                for (ParticipantDto participantDto : participantsDto) {
                    List<DeactivationActivity> activities = new ArrayList<>();
                    List<ActivityTypeDto> activitiesDto = participantDto.getChildren();
                    for (ActivityTypeDto activityTypeDto : activitiesDto) {
                        activities.add(getActivity(activityTypeDto, cachedUsers, cachedGroups));
                    }
                    participants.add(new DeactivationParticipant(participantDto.getId(), participantDto.getName(), activities));
                }
                processes.add(new DeactivationProcess(processDto.getName(), processDto.getProcessDefId(), processDto.getDescription(),
                        processDto.getPackageId(), participants));
            }

            UserService userService = ServiceFactory.getUserService();

            Deactivation deactivation = Deactivation.create(deactivationDto.getUserName(), processes);
            deactivation.setSubstitutionUser(userService.getUser(deactivationDto.getDelegationUser()));
            deactivation.setNotificationUser(userService.getUser(deactivationDto.getNotificationUser()));
            deactivation.setReportUser(userService.getUser(deactivationDto.getReportUser()));
            deactivation.setViewUser(userService.getUser(deactivationDto.getViewUser()));
            deactivation.setOtherAcitivitiesUser(userService.getUser(deactivationDto.getOtherAcitivitiesUser()));
            deactivation.setFavouriteSetsUser(userService.getUser(deactivationDto.getFavouriteSetsUser()));
            deactivation.setSkipSubstitutions(deactivationDto.getSkipSubstitutions());
            deactivation.setSkipNotifications(deactivationDto.getSkipNotifications());
            deactivation.setPerformConcurrently(deactivationDto.getPerformConcurrently());
            // Keys are extra-transfer ids and values the resolved users; toMap throws
            // IllegalStateException on a repeated id and NullPointerException if a lookup yields
            // null.
            deactivation.setExtraTransfers(deactivationDto.extraTransfers.stream().collect(Collectors.toMap(
                    item -> item.getId(), item -> userService.getUser(item.getValue()))));
            deactivation.setRunInBackground(deactivationDto.getRunInBackground());
            return deactivation;
        });
    }

    /**
     * Makes no lookups and opens no transaction, so every user stays an unresolved name string.
     */
    public static DeactivationParamDto convertToDeactivationParamDto(final DeactivationDto deactivationDto) {

        DeactivationParamDto deactivationParamDto = new DeactivationParamDto();
        deactivationParamDto.setUserName(deactivationDto.getUserName());
        deactivationParamDto.setProcesses(deactivationDto.getProcesses().stream().map(ProcessTypeDto::toParamDto).collect(Collectors.toList()));

        deactivationParamDto.setDelegationUser(deactivationDto.getDelegationUser());
        deactivationParamDto.setNotificationUser(deactivationDto.getNotificationUser());
        deactivationParamDto.setReportUser(deactivationDto.getReportUser());
        deactivationParamDto.setViewUser(deactivationDto.getViewUser());
        deactivationParamDto.setOtherActivitiesUser(deactivationDto.getOtherAcitivitiesUser());
        deactivationParamDto.setFavouriteSetsUser(deactivationDto.getFavouriteSetsUser());
        deactivationParamDto.setSkipSubstitutions(deactivationDto.getSkipSubstitutions());
        deactivationParamDto.setSkipNotifications(deactivationDto.getSkipNotifications());
        deactivationParamDto.setPerformConcurrently(deactivationDto.getPerformConcurrently());
        deactivationParamDto.setExtraTransfers(deactivationDto.getExtraTransfers().stream().map(ExtraTransferDto::toParamDto).collect(Collectors.toList()));
        return deactivationParamDto;
    }

    /**
     * Builds one activity and attaches either groups or users, chosen by isGroup, for each
     * assigned name. A cached name skips the lookup; an unknown name is skipped without being
     * cached, so it is looked up again each time it appears. Example: assignments "a", "a", "zz"
     * with zz unknown give one lookup for a, one cache hit, then one failed lookup and no entry
     * for zz.
     */
    private static DeactivationActivity getActivity(ActivityTypeDto activityTypeDto, Map<String, User> cachedUsers, Map<String, UserGroup> cachedGroups) {
        UserService userService = ServiceFactory.getUserService();
        UserGroupFinder userGroupFinder = FinderFactory.getUserGroupFinder();
        DeactivationActivity activity = new DeactivationActivity(activityTypeDto.getName(), activityTypeDto.getActivityDefId(), activityTypeDto.isAssigned());
        if (activityTypeDto.isGroup()) {
            for (String groupName : activityTypeDto.getAssignments()) {
                UserGroup group = cachedGroups.get(groupName);
                if (group == null) {
                    group = userGroupFinder.findOneByProperty("name", groupName);
                    if (group == null) {
                        continue;
                    }
                    // Cached under the group's own name, so a later request hits the cache only
                    // when that matches the requested string.
                    cachedGroups.put(group.getName(), group);
                }
                activity.addGroup(group);
            }
        } else {
            for (String username : activityTypeDto.getAssignments()) {
                User user = cachedUsers.get(username);
                if (user == null) {
                    user = userService.getUser(username);
                    if (user == null) {
                        continue;
                    }
                    cachedUsers.put(user.getUserName(), user);
                }
                activity.addUser(user);
            }
        }
        return activity;
    }
}
