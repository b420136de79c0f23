/*
 * Carries a process field between the web layer and the ProcessField entity: the constructor
 * copies id, process and activity definition ids, variable id and position from an entity, and
 * toEntity rebuilds an entity from those five values.
 */
package com.valdador.pwfl.web.dto.administration.processField;

import com.valdador.pwfl.administration.processField.ProcessField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class ProcessFieldDto {

	private Long id;
	private String processDefId;
	private String activityDefId;
	private String variableId;
	private Integer position;

	/**
	 * Neither the entity constructor nor toEntity touches these two names, so they stay null
	 * unless set through the builder or setters.
	 */
	private String variableName;
	private String translatedVariableName;

	public ProcessFieldDto(ProcessField processField) {
		this.id = processField.getId();
		this.processDefId = processField.getProcessDefId();
		this.activityDefId = processField.getActivityDefId();
		this.variableId = processField.getVariableId();
		this.position = processField.getPosition();
	}

	public ProcessField toEntity() {
		return ProcessField.builder()
				.id(id)
				.processDefId(processDefId)
				.activityDefId(activityDefId)
				.variableId(variableId)
				.position(position)
				.build();
	}

}
