package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A document template (e.g. a Word file that documents are generated from) registered for a
 * process definition: its name, the path of the template file and the process definition id.
 */
@Entity
@Table(name = "pm_documenttemplates")
public class DocumentTemplateTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@Column(name = "templatename")
	private String templateName;
	@Column(name = "templatepath", length = 2000)
	private String templatePath;
	@Column(name = "processid")
	private String processId;

	public DocumentTemplateTable() {
	}

	public DocumentTemplateTable(String templateName, String templatePath, String processId) {
		this.templateName = templateName;
		this.templatePath = templatePath;
		this.processId = processId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getTemplatePath() {
		return templatePath;
	}

	public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}
}
