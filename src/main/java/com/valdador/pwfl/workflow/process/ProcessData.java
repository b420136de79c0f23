package com.valdador.pwfl.workflow.process;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A setting of a process type, or of one of its activity types, kept by name: e.g. which document
 * classes the type's processes may take ("processDocClassType"). An empty task type name stands
 * for the process type itself.
 */
@Entity
@Table(name = "pm_processdata")
public class ProcessData {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	/** The process definition id. */
	@Column(name = "processtypename", length = 90)
	private String processTypeName;

	/** The activity definition id, empty for the process type. */
	@Column(name = "tasktypename", length = 90)
	private String taskTypeName;

	@Column(name = "processfieldname", length = 255)
	private String processFieldName;

	@Column(name = "processfieldvalue", length = 4000)
	private String processFieldValue;

	protected ProcessData() {
	}

	public ProcessData(String processTypeName, String taskTypeName, String processFieldName, String processFieldValue) {
		this.processTypeName = processTypeName;
		this.taskTypeName = taskTypeName;
		this.processFieldName = processFieldName;
		this.processFieldValue = processFieldValue;
	}

	public Long getId() {
		return id;
	}

	public String getProcessTypeName() {
		return processTypeName;
	}

	public String getTaskTypeName() {
		return taskTypeName;
	}

	public String getProcessFieldName() {
		return processFieldName;
	}

	public String getProcessFieldValue() {
		return processFieldValue;
	}

	public void setProcessFieldValue(String processFieldValue) {
		this.processFieldValue = processFieldValue;
	}
}
