package com.valdador.pwfl.web.dto.useraccount;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A value distinction of a view: the variable it marks, how the marked value is shown
 * (display type, format, colour, image) and the conditions that must all hold.
 */
@Getter
@Setter
public class DistinctionDto {

	private Long viewId;
	private String variableId;
	private String variableName;
	private String imagePath;
	private String displayType;
	private String displayFormat;
	private String color;
	private List<ConditionDto> conditions = new ArrayList<>();
}
