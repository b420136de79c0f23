/*
 * Lombok bean referencing a variable by id, tagged with a VariableRefType and placed by an Integer
 * position, with builder and constructors.
 */
package com.valdador.pwfl.web.dto.workflow.process.map;

import com.valdador.pwfl.api.workflow.process.map.VariableRefType;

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
public class VariableRefDto {

	private String id;
	private VariableRefType type;
	/**
	 * Integer here, while VariableDto stores its position as a Long.
	 */
	private Integer position;
	
}
