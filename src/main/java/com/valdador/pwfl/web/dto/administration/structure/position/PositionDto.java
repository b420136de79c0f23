/*
 * Builds a compact view of a position: its id, its symbol and a name translated through the
 * structure service rather than the stored name.
 */
package com.valdador.pwfl.web.dto.administration.structure.position;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "name", "symbol"})))
public class PositionDto {

    private Long id;

    private String name;

    private String symbol;

    // Fetches the service from ServiceFactory on every call and looks up the NAME translation by
    // id; domain must be non-null, as getId is called on it.
    public static PositionDto fromDomain(Position domain) {
        StructureService structureService = ServiceFactory.getStructureService();
        return PositionDto.builder()
                .id(domain.getId())
                .name(structureService.getPositionTranslation(domain.getId(), TranslatedFieldType.NAME))
                .symbol(domain.getSymbol())
                .build();
    }

}
