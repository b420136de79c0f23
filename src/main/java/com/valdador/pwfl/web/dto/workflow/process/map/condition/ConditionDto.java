package com.valdador.pwfl.web.dto.workflow.process.map.condition;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Condition of a transition of the process map: a simple comparison, a group of conditions, or the
 * accept button pressed.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "kind")
@JsonSubTypes({
		@JsonSubTypes.Type(value = SimpleConditionDto.class, name = "simple"),
		@JsonSubTypes.Type(value = GroupConditionDto.class, name = "group"),
		@JsonSubTypes.Type(value = ButtonConditionDto.class, name = "button")
})
public abstract class ConditionDto {
}
