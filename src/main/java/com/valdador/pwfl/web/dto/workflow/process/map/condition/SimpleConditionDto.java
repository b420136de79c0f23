/*
 * Final ConditionDto subtype pairing a variableId, an Operator and a String value, built only
 * through its all-args constructor.
 */
package com.valdador.pwfl.web.dto.workflow.process.map.condition;

import com.valdador.pwfl.api.workflow.process.map.transition.condition.Operator;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public final class SimpleConditionDto extends ConditionDto {

	private String variableId;
	private Operator operator;
	private String value;

}
