package com.valdador.pwfl.workflow.activity.transfer.replacement.dto;

import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.UserInfoType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A replacement as the replace variables page lists it: with the variable's and the type's display names. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReplacementDto {
	private Long id;
	private String processDefId;
	private String variableId;
	private String variableName;
	private UserInfoType type;
	private String typeName;
}
