package com.valdador.pwfl.administration.processField;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A process variable shown among the process fields of an activity (or of the whole process when no
 * activity is given), at its position in the list.
 */
@Entity
@Table(name = "pm_process_field")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessField implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(name = "process_def_id", nullable = false)
	private String processDefId;

	@Column(name = "activity_def_id")
	private String activityDefId;

	@Column(name = "variable_id", nullable = false)
	private String variableId;

	@Column(name = "position")
	private Integer position;
}
