/*
 * Holds one group-to-profile pairing with the profile's ID, key and name. It serves both for group
 * entries and for the global profile, and Lombok generates its accessors, builder and a
 * constructor whose parameter names are exposed through ConstructorProperties.
 */
package com.valdador.pwfl.web.controller.api.administration.user.security;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "groupId", "groupName", "profileId", "profileKey", "profileName", "defaultProfile", "notAssigned"})))
@Builder
public class ProfileAssignmentDto {
    private Long id;
    private Long groupId;   //Group ID in assignment object
    private String groupName;
    private Long profileId; //Profile ID in assignment object
    private String profileKey;
    private String profileName;
    private Boolean defaultProfile;
    // Boxed flag that building the audit string unboxes, so a null here fails there.
    private Boolean notAssigned;
}
