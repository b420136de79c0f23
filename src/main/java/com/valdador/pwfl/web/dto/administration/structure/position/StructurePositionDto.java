/*
 * Flattens a Position and its related entities into one response object, turning each linked
 * entity into its own DTO. It keeps both the stored name and its translation, and gives the parent
 * position in the reduced PositionDto form.
 */
package com.valdador.pwfl.web.dto.administration.structure.position;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.dto.administration.RoleDto;
import com.valdador.pwfl.web.dto.administration.structure.organizationalUnit.OrganizationalUnitDto;
import com.valdador.pwfl.web.dto.administration.user.UserDto;

import java.beans.ConstructorProperties;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"id", "positionName", "translatedPositionName", "positionSymbol", "higherPosition", "organizationalUnit", "roles", "user" })))
public class StructurePositionDto {

    private Long id;

    private String positionName;

    private String translatedPositionName;

    private String positionSymbol;

    private PositionDto higherPosition;

    private OrganizationalUnitDto organizationalUnit;

    private Set<RoleDto> roles;

    private UserDto user;

    // Each related reference is null-checked, so a missing link gives a null field instead of an
    // exception; for example, a top-level position with no higher position yields a null
    // higherPosition while the other fields still fill. The translation lookup runs here and again
    // inside PositionDto.fromDomain for the parent.
    public static StructurePositionDto from(Position position) {
        StructureService structureService = ServiceFactory.getStructureService();
        // Roles are collected into a Set, so roles that map to RoleDto objects equal under its
        // equals appear only once.
        return StructurePositionDto.builder()
                .id(position.getId())
                .positionName(position.getName())
                .translatedPositionName(structureService.getPositionTranslation(position.getId(), TranslatedFieldType.NAME))
                .positionSymbol(position.getSymbol())
                .higherPosition(!Objects.isNull(position.getHigherPosition()) ? PositionDto.fromDomain(position.getHigherPosition()) : null)
                .organizationalUnit(!Objects.isNull(position.getOrganizationalUnit()) ? OrganizationalUnitDto.from(position.getOrganizationalUnit()) : null)
                .roles(!Objects.isNull(position.getRoles()) ? position.getRoles().stream().map(RoleDto::translatedFromDomain).collect(Collectors.toSet()) : null)
                .user(!Objects.isNull(position.getUser()) ? UserDto.from(position.getUser()) : null)
                .build();
    }
}
