/*
 * Carries a combo value's id and text between the entity and the web layer. create copies both
 * from an entity, and convert rebuilds an entity tied to a given parameter.
 */
package com.valdador.pwfl.web.dto.administration;

import com.valdador.pwfl.administration.configuration.ComboValue;
import com.valdador.pwfl.administration.configuration.SystemParameter;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ComboValueDto {

    private Long id;
    private String value;

    public static ComboValueDto create(ComboValue comboValue) {
        return ComboValueDto.builder()
                .id(comboValue.getId())
                .value(comboValue.getValue())
                .build();
    }

    /**
     * The DTO holds no parameter reference, so the caller supplies the owning parameter, and the
     * id is passed through unchanged, including null.
     */
    public ComboValue convert(SystemParameter parameter) {
        return ComboValue.builder()
                .id(id)
                .systemParameter(parameter)
                .value(value)
                .build();
    }
}
