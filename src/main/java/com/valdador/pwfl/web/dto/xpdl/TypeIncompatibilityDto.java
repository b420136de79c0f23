/*
 * Carries a process definition id and a variable id; Lombok generates its builder, accessors,
 * equality and toString.
 */
package com.valdador.pwfl.web.dto.xpdl;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class TypeIncompatibilityDto {

    private String processDefId;
    private String variableId;
}
