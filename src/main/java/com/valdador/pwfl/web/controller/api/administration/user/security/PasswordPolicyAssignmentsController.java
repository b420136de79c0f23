/*
 * Serves the admin screens that show and change which password policy profile applies to each user
 * group and to the whole system. Reads turn the service's custom-profile assignments and built-in
 * default-profile assignments into ProfileAssignmentDto rows, pad them with a bare row for each
 * group that has no assignment, and sort them by group id. A write takes the whole edited set in
 * one request and applies the group rows and then the global choice inside a single Hibernate
 * transaction, storing an audit entry as a request attribute. Each request-mapped method calls the
 * authorization helper first, and a NotFullRightsException raised here is answered with 403.
 */
package com.valdador.pwfl.web.controller.api.administration.user.security;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("password/policy")
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Slf4j
public class PasswordPolicyAssignmentsController {

    private final PasswordPolicyService passwordPolicyService;
    private final UserGroupFinder groupFinder;
    private final AuthorizationHelper authorizationHelper;
    private final MessageHelperBean messageHelper;

    @ResponseBody
    @RequestMapping(value = "assignments/global", method = RequestMethod.GET)
    public ProfileAssignmentDto getGlobalAssignment() {
        // The failure callback is empty because reads build no audit entry.
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        GlobalPasswordPolicyProfile globalProfile = passwordPolicyService.getGlobalProfile();
        ProfileAssignmentDto result = new ProfileAssignmentDto();
        if (globalProfile != null) {
            // The else branch assumes a global profile without a default profile carries a user
            // profile.
            if (globalProfile.getDefaultProfile() != null) {
                result.setDefaultProfile(true);
                result.setProfileKey(globalProfile.getDefaultProfile().getProfile().getProfileKey());
                result.setProfileName(globalProfile.getDefaultProfile().getProfile().getName());
            } else {
                result.setProfileId(globalProfile.getUserProfile().getId());
                result.setProfileName(PasswordPolicyProfile.getName(globalProfile.getUserProfile().getId()));
            }
        } else {
            result.setNotAssigned(true);
        }
        return result;
    }

    @ResponseBody
    @RequestMapping(value = "assignments", method = RequestMethod.GET)
    public List<ProfileAssignmentDto> getAllAssignments() {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        var assignmentsListDto = getUserAndDefaultProfileAssignments();
        fillGroups(assignmentsListDto);
        // List.sort is stable, so rows that share a group id keep the custom-before-default order
        // built below; comparingLong unboxes getGroupId, which every row here has set.
        assignmentsListDto.sort(Comparator.comparingLong(ProfileAssignmentDto::getGroupId));
        return assignmentsListDto;
    }

    /**
     * Mutates the given list in place, appending a row with only group id and name for each group
     * whose object id matches no row's group id. Example: rows for groups 1 and 3, with groups 1,
     * 2 and 3 from the finder, gain one row for group 2.
     */
    public void fillGroups(List<ProfileAssignmentDto> assignmentsListDto) {
        groupFinder.getAll().forEach(group ->
        {
            Optional<ProfileAssignmentDto> foundAssignment = assignmentsListDto.stream().filter(assignment -> assignment.getGroupId().equals(group.getObjectId())).findFirst();
            if (!foundAssignment.isPresent()) {
                assignmentsListDto.add(ProfileAssignmentDto.builder().groupId(group.getObjectId()).groupName(group.getName()).build());
            }
        });
    }

    /**
     * Custom-profile rows come first and carry profileId plus a name resolved from it; built-in
     * rows follow and carry the key and name of the wrapped profile, with no profileId.
     */
    private List<ProfileAssignmentDto> getUserAndDefaultProfileAssignments() {
        List<UserPasswordPolicyProfileAssignment> userProfilesAssignments = passwordPolicyService.getAllUserAssignments();
        List<DefaultPasswordPolicyProfileAssignment> defaultAssignments = passwordPolicyService.getAllDefaultAssignments();
        List<ProfileAssignmentDto> result = new LinkedList<>();
        result.addAll(
                userProfilesAssignments.stream()
                        .map(assignmentEntity ->
                                {
                                    final Long id = assignmentEntity.getId();
                                    final UserGroup group = assignmentEntity.getGroup();
                                    final UserPasswordPolicyProfile policyProfile = assignmentEntity.getUserProfile();
                                    return ProfileAssignmentDto.builder()
                                            .id(id)
                                            .defaultProfile(false)
                                            .profileName(PasswordPolicyProfile.getName(policyProfile.getId()))
                                            .groupId(group.getObjectId())
                                            .groupName(group.getName())
                                            .profileId(policyProfile.getId())
                                            .profileKey(policyProfile.getProfileKey())
                                            .build();
                                }
                        )
                        .collect(Collectors.toList())
        );
        result.addAll(
                defaultAssignments.stream()
                        .map(
                                defaultAssignmentEntity ->
                                {
                                    final Long id = defaultAssignmentEntity.getId();
                                    final UserGroup group = defaultAssignmentEntity.getGroup();
                                    final DefaultPasswordPolicyProfile defaultProfile = defaultAssignmentEntity.getDefaultProfile();
                                    return ProfileAssignmentDto.builder()
                                            .id(id)
                                            .defaultProfile(true)
                                            .profileName(defaultProfile.getProfile().getName())
                                            .groupId(group.getObjectId())
                                            .groupName(group.getName())
                                            .profileKey(defaultProfile.getProfile().getProfileKey())
                                            .build();
                                }
                        )
                        .collect(Collectors.toList())
        );
        return result;
    }

    @ResponseStatus(value = HttpStatus.OK)
    @RequestMapping(value = "assignments/update", method = RequestMethod.POST)
    public void updateAssignments(HttpServletRequest request, @RequestBody PasswordPolicyProfileAssignmentsDto profileAssignments) {
        final AuditBuilder profilesAssignedAudit = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_PASSWORD_PROFILES_ASSIGNED)
                .params(profileAssignments.getAuditParams());
        authorizationHelper.assertFullAdministrationRights(() -> profilesAssignedAudit.buildFailure(request));
        try {
            // Group and global updates share one transaction, so a runtime exception in either,
            // such as an unknown built-in key, rolls both back.
            TransactionTemplate template = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
            template.execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus status) {
                    updateGroupsAssignments(profileAssignments.getGroupsAssignment());
                    updateGlobalAssignment(profileAssignments.getGlobalProfile());
                }
            });
            // The entry is stored as request attribute "audit" rather than written here, and it is
            // marked successful only after execute has returned, that is, after the commit.
            request.setAttribute("audit", profilesAssignedAudit.success(true).build());
        } catch (Exception ex) {
            // Failures are logged, audited as unsuccessful and rethrown, so the caller still
            // receives the error.
            log.error(ex.getMessage(), ex);
            request.setAttribute("audit", profilesAssignedAudit.success(false).build());
            throw ex;
        }
    }

    /**
     * Applies the rows in three passes within the caller's transaction: removals for notAssigned
     * rows first, then built-in profile assignments by key, then custom profile assignments by
     * profileId.
     */
    private void updateGroupsAssignments(List<ProfileAssignmentDto> groupsAssignments) {
        groupsAssignments.stream()
                .filter(ProfileAssignmentDto::getNotAssigned)
                .forEach(assignment -> passwordPolicyService.removeProfileForGroup(assignment.getGroupId()));
        groupsAssignments.stream()
                .filter(assignment -> !assignment.getNotAssigned())
                .filter(ProfileAssignmentDto::getDefaultProfile)
                .forEach(assignment -> passwordPolicyService.assignDefaultProfileForGroup(assignment.getGroupId(), DefaultPasswordPolicyProfile.valueOf(assignment.getProfileKey())));
        groupsAssignments.stream()
                .filter(assignment -> !assignment.getNotAssigned())
                .filter(assignment -> !assignment.getDefaultProfile())
                .forEach(assignment -> passwordPolicyService.assignUserProfileForGroup(assignment.getGroupId(), assignment.getProfileId()));
    }

    /**
     * Of defaultProfile and userProfile, the one not chosen stays null, so assignGlobalProfile
     * learns which kind was picked from which argument is set.
     */
    private void updateGlobalAssignment(ProfileAssignmentDto global) {
        if (global.getNotAssigned()) {
            passwordPolicyService.removeGlobalProfile();
        } else {
            DefaultPasswordPolicyProfile defaultProfile = null;
            UserPasswordPolicyProfile userProfile = null;
            if (global.getDefaultProfile()) {
                defaultProfile = DefaultPasswordPolicyProfile.valueOf(global.getProfileKey());
            } else {
                // A custom profile is resolved by id through the service, while a built-in one
                // comes straight from its key.
                userProfile = passwordPolicyService.get(global.getProfileId());
            }
            passwordPolicyService.assignGlobalProfile(defaultProfile, userProfile);
        }
    }

    /**
     * Maps NotFullRightsException from this controller's endpoints to 403 with a localized
     * message, which is also logged at info level.
     */
    @ExceptionHandler(NotFullRightsException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    public @ResponseBody
    RestResult handleNotFullRightsException(NotFullRightsException e) {
        log.info(messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
        return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
    }
}
