/*
 * Final ConditionDto subtype whose conditions are combined by conditionJoinType; since the list
 * holds ConditionDto, groups can nest other groups.
 */
package com.valdador.pwfl.web.dto.workflow.process.map.condition;

import com.valdador.pwfl.api.workflow.process.map.transition.condition.ConditionJoinType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public final class GroupConditionDto extends ConditionDto {

	private ConditionJoinType conditionJoinType;
	private List<ConditionDto> conditions;
	
}
