/*
 * Visual layout of a process as a list of activity placements, built through the builder or the
 * all-args constructor.
 */
package com.valdador.pwfl.web.dto.workflow.process.map.element;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
public class ProcessElementDto {

	private List<ActivityElementDto> activities;
	
}
