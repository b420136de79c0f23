/*
 * Holds a user's password policy profile assignments, one entry per group plus the global profile,
 * and flattens them into audit parameters. getAuditParams dereferences both globalProfile and
 * groupsAssignment, so both must be set before it is called.
 */
package com.valdador.pwfl.web.controller.api.administration.user.security;

import java.beans.ConstructorProperties;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"groupsAssignment", "globalProfile"})))
public class PasswordPolicyProfileAssignmentsDto {
    private List<ProfileAssignmentDto> groupsAssignment;	// User's groups and assigned profile
    private ProfileAssignmentDto globalProfile;	//Profile defined as global

    public Map<String, Object> getAuditParams() {
        final Map<String, Object> params = new LinkedHashMap<>();

        // A missing key or ID becomes an empty string, so these two audit values are never null.
        final String globalProfileKey = this.globalProfile.getProfileKey() != null ? this.globalProfile.getProfileKey() : "";
        params.put("globalProfileAssignments", globalProfileKey);
        final String globalProfileId = this.globalProfile.getProfileId() != null ? this.globalProfile.getProfileId().toString() : "";
        params.put("customGlobalProfileAssignments", globalProfileId);
        // Only assigned groups are kept. Admins with STRONG and Staff with BASIC yield
        // "Admins->STRONG; Staff->BASIC", and an empty list yields "".
        final String groupsAssignmentParam = groupsAssignment.stream()
                .filter(assignment -> !assignment.getNotAssigned())
                .map(assignment -> assignment.getGroupName() + "->" + assignment.getProfileKey())
                .collect(Collectors.joining("; "));
        params.put("groupsAssginments", groupsAssignmentParam);

        return params;
    }
}
