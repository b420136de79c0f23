/*
 * Carries a user's id, login and names together with the positions, organizational units, groups
 * and roles mapped to that user, with accessors, a builder and both constructors from Lombok.
 * Roles form a set, so entries equal under MappingRoleDto's equality appear once. The other
 * collections are lists, which keep order and duplicates.
 */
package com.valdador.pwfl.web.dto.administration.user;

import com.valdador.pwfl.web.dto.administration.GroupDto;
import com.valdador.pwfl.web.dto.administration.MappingRoleDto;
import com.valdador.pwfl.web.dto.administration.structure.organizationalUnit.OrganizationalUnitDto;
import com.valdador.pwfl.web.dto.administration.structure.position.PositionDto;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserMappingDto {
    private Long objectId;
    private String userName;
    private String firstName;
    private String lastName;
    private List<PositionDto> positions;
    private List<OrganizationalUnitDto> organizationalUnits;
    private List<GroupDto> groups;
    private Set<MappingRoleDto> roles;
}
