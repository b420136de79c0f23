/*
 * Visual placement of one activity by id, with int x and y coordinates that stay 0 after the
 * no-args constructor.
 */
package com.valdador.pwfl.web.dto.workflow.process.map.element;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ActivityElementDto {

	private String id;
	private int x;
	private int y;
	
}
