/*
 * Reduces an organizational unit to id, symbol and a display name, taking the name from the
 * structure service's translation of the NAME field for the unit's id rather than from the
 * entity's own name.
 */
package com.valdador.pwfl.web.dto.administration.structure.organizationalUnit;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Setter
@Getter
public class OrganizationalUnitDto {

    Long id;
    String name;
    String symbol;

    public static OrganizationalUnitDto from(OrganizationalUnit organizationalUnit) {
    	// The service is fetched through ServiceFactory on every call, as this static method keeps
    	// no reference of its own.
    	StructureService structureService = ServiceFactory.getStructureService();
        return OrganizationalUnitDto.builder()
                .id(organizationalUnit.getId())
                .name(
                		structureService.getOrganizationalUnitTranslation(organizationalUnit.getId(), TranslatedFieldType.NAME)
				)
                .symbol(organizationalUnit.getSymbol())
                .build();
    }
}
