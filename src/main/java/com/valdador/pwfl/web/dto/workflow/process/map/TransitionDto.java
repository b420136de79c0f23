/*
 * Lombok bean for one directed transition of a process map, leading from the element with sourceId
 * to the one with targetId.
 */
package com.valdador.pwfl.web.dto.workflow.process.map;

import com.valdador.pwfl.web.dto.workflow.process.map.condition.ConditionDto;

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
public class TransitionDto {

	private String id;
	private String sourceId;
	private String targetId;
	/**
	 * Typed as the ConditionDto base, so it can hold a button, simple or group condition subtype.
	 */
	private ConditionDto condition;
	
}
