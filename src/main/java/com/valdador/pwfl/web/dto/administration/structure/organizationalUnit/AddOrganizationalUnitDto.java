/*
 * Builds the flat form used to add an organizational unit from an existing OrganizationalUnit,
 * keeping name and symbol as they are and replacing the parent unit and director position with
 * their ids.
 */
package com.valdador.pwfl.web.dto.administration.structure.organizationalUnit;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.form.stereotype.Setter;

import java.util.Optional;

import lombok.Builder;
import lombok.Getter;

@Builder
@Setter
@Getter
public class AddOrganizationalUnitDto {

    private String organizationalUnitName;
    private String organizationalUnitSymbol;
    private Long directorPositionId;
    private Long higherOrganizationalUnitId;

    /**
     * Each related object is wrapped in Optional, so a unit without a parent or director yields a
     * null id instead of calling getId on null; for example, a top-level unit gives a null
     * higherOrganizationalUnitId.
     */
    public static AddOrganizationalUnitDto from(OrganizationalUnit organizationalUnit) {

        return AddOrganizationalUnitDto.builder()
                .organizationalUnitName(organizationalUnit.getName())
                .organizationalUnitSymbol(organizationalUnit.getSymbol())
                .higherOrganizationalUnitId(
                        Optional.ofNullable(organizationalUnit.getHigherOrganizationalUnit())
                                .map(OrganizationalUnit::getId)
                                .orElse(null))
				.directorPositionId(
						Optional.ofNullable(organizationalUnit.getDirectorPosition())
								.map(Position::getId)
								.orElse(null))
				.build();
    }
}
