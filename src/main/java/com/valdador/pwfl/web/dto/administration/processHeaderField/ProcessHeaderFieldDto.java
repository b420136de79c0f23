/*
 * Maps process header fields to and from a form read from JSON, where unknown JSON properties are
 * ignored on input. toDto copies all four fields from the entity, while toEntity copies only
 * process definition id, type and position.
 */
package com.valdador.pwfl.web.dto.administration.processHeaderField;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderField;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldType;

import lombok.Builder;
import lombok.Getter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Builder
public class ProcessHeaderFieldDto {

    private Long id;

    private String processDefId;
    private ProcessHeaderFieldType type;
    private Integer position;

    /**
     * Copies each value as it stands, so a null type or position on the entity stays null here.
     */
    public static ProcessHeaderFieldDto toDto(final ProcessHeaderField processHeaderField) {
        return ProcessHeaderFieldDto.builder()
                .id(processHeaderField.getId())
                .processDefId(processHeaderField.getProcessDefId())
                .type(processHeaderField.getType())
                .position(processHeaderField.getPosition())
                .build();
    }

    /**
     * No id is passed to the entity builder, so an id sent in the DTO does not reach the returned
     * entity.
     */
    public static ProcessHeaderField toEntity(final ProcessHeaderFieldDto processHeaderFieldDto) {
        return ProcessHeaderField.builder()
                .processDefId(processHeaderFieldDto.getProcessDefId())
                .type(processHeaderFieldDto.getType())
                .position(processHeaderFieldDto.getPosition())
                .build();
    }
}
