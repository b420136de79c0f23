/*
 * Builds a structure view of an organizational unit with both its stored name and its translated
 * name, its symbol, its parent unit and its director position. The parent is converted with
 * OrganizationalUnitDto.from, which fetches the structure service again for the parent's
 * translated name, and the director with PositionDto.fromDomain.
 */
package com.valdador.pwfl.web.dto.administration.structure.organizationalUnit;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.form.stereotype.Setter;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.dto.administration.structure.position.PositionDto;

import java.util.Optional;

import lombok.Builder;
import lombok.Getter;

@Builder
@Setter
@Getter
public class StructureOrganizationalUnitDto {

    private Long id;
    private String name;
    private String translatedName;
    private String symbol;
    /**
     * Only one level of parent is carried: OrganizationalUnitDto has no parent field, so units
     * above the direct parent are not included.
     */
    private OrganizationalUnitDto higherOrganizationalUnit;
    private PositionDto director;

    public static StructureOrganizationalUnitDto from(OrganizationalUnit organizationalUnit) {
    	StructureService structureService = ServiceFactory.getStructureService();
        // A unit with no parent or no director gets null in that field, because Optional skips the
        // conversion instead of passing null to it.
        return StructureOrganizationalUnitDto.builder()
                .id(organizationalUnit.getId())
                .name(organizationalUnit.getName())
                .translatedName(
                		structureService.getOrganizationalUnitTranslation(organizationalUnit.getId(), TranslatedFieldType.NAME)
				)
                .symbol(organizationalUnit.getSymbol())
                .higherOrganizationalUnit(
                        Optional.ofNullable(organizationalUnit.getHigherOrganizationalUnit())
                                .map(OrganizationalUnitDto::from)
                                .orElse(null))
                .director(
                        Optional.ofNullable(organizationalUnit.getDirectorPosition())
                                .map(PositionDto::fromDomain)
                                .orElse(null))
                .build();
    }
}
