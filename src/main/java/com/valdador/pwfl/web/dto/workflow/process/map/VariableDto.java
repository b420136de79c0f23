/*
 * Lombok bean for one process variable: its VariableType, id, display name and a Long position,
 * with a builder and both constructors.
 */
package com.valdador.pwfl.web.dto.workflow.process.map;

import com.valdador.pwfl.api.workflow.process.map.VariableType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VariableDto {

	private VariableType type;
	private String id;
	private String name;
	private Long position;
	
}
