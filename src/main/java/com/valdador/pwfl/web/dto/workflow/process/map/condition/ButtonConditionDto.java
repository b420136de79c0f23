/*
 * Final ConditionDto subtype holding acceptButtonId; Lombok gives it only an all-args constructor.
 */
package com.valdador.pwfl.web.dto.workflow.process.map.condition;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public final class ButtonConditionDto extends ConditionDto {

	private String acceptButtonId;
	
}
