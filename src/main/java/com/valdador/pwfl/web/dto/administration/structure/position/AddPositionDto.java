/*
 * Holds the request data for adding a position, with the higher position, organizational unit and
 * roles given only as ids.
 */
package com.valdador.pwfl.web.dto.administration.structure.position;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * Instances come from the builder or the package-private constructor, whose ConstructorProperties
 * names let binders map properties to arguments.
 */
@Builder
@Getter
@Setter
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"positionName", "positionSymbol", "higherPositionId", "organizationalUnitId", "rolesId"})))
public class AddPositionDto {

    private String positionName;

    private String positionSymbol;

    private Long higherPositionId;

    private Long organizationalUnitId;

    private List<Long> rolesId;
}
