/*
 * Immutable pairing of a ProcessDto with its ProcessElementDto: the fields are final and only
 * getters exist, so both are fixed once built.
 */
package com.valdador.pwfl.web.dto.workflow.process.map.element;

import com.valdador.pwfl.web.dto.workflow.process.map.ProcessDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor
public class ZippedProcessDto {

	/**
	 * Process model structure
	 */
	private final ProcessDto model;
	
	/**
	 * Process visual mapping
	 */
	private final ProcessElementDto element;
	
}
