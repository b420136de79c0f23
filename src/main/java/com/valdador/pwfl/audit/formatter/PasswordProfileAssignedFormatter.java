/*
 * Renders the password profile assignments of an audit event as two readable entries: the global
 * profile and a list of per-group assignments separated by "; ". A built-in global profile becomes
 * a message under the "password.profile." prefix. A custom profile is fetched by numeric id from
 * PasswordPolicyService, obtained through SpringContext, and shown by its profile key. Any
 * exception is logged and gives an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class PasswordProfileAssignedFormatter extends Formatter {
    private final String globalProfileAssignmentsKey = "globalProfileAssignments";
    private final String customGlobalProfileAssignmentsKey = "customGlobalProfileAssignments";
    private final String groupsAssginmentsKey = "groupsAssginments";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String globalProfileAssignments = map.get(globalProfileAssignmentsKey);
            String customGlobalProfileAssignments = map.get(customGlobalProfileAssignmentsKey);
            String groupsAssignments = map.get(groupsAssginmentsKey);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            String globalProfile = "";
            // The built-in assignment wins when both inputs are set; with neither, the global
            // profile stays an empty string.
            if (StringUtils.isNotBlank(globalProfileAssignments)) {
                globalProfile = MessageHelper.getMessage("password.profile." + globalProfileAssignments);
            } else if (StringUtils.isNotBlank(customGlobalProfileAssignments)) {
                PasswordPolicyService passwordPolicyService = SpringContext.getBean(PasswordPolicyService.class);
                // Long.valueOf throws NumberFormatException for a non-numeric id, and the catch
                // below turns that into an empty result.
                UserPasswordPolicyProfile passwordPolicyProfile = passwordPolicyService.get(Long.valueOf(customGlobalProfileAssignments));
                globalProfile = passwordPolicyProfile.getProfileKey();
            }
            String translatedGroupsAssginments = "";
            if (StringUtils.isNotBlank(groupsAssignments)) {
                // Pieces are separated by exactly "; ", so "Sales->strong; IT->basic" yields two
                // assignments that are each translated and then rejoined with the same separator.
                translatedGroupsAssginments = Arrays.asList(groupsAssignments.split("; ")).stream().
                        map(groupAssignment -> getGroupAssignment(groupAssignment)).
                        collect(Collectors.joining("; "));
            }
            formattedMap.put(AuditParamsNames.GLOBALPROFILEASSIGNMENTS.toString(), globalProfile);
            formattedMap.put(AuditParamsNames.GROUPSASSGINMENTS.toString(), translatedGroupsAssginments);
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }

    private String getGroupAssignment(String groupAssignment) {
        // Expects "resource->profile". Text without "->" makes reading the second part throw,
        // which empties the whole result in format, and any parts after a second arrow are
        // dropped.
        String[] assignmentPart = groupAssignment.split("->");
        String resource = assignmentPart[0];
        String profile = assignmentPart[1];
        String profileKey = "password.profile." + profile;
        String translatedProfile = MessageHelper.getOptionalMessage(profileKey);
        // A lookup that returns its own key counts as having no translation, so the raw profile
        // name is kept.
        if (profileKey.equals(translatedProfile)) {
            return resource + "->" + profile;
        } else {
            return resource + "->" + translatedProfile;
        }
    }
}
