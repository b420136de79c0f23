package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An e-mail notification: its name and subject, the template of its text, the condition on which
 * it is sent (conditionType, with the variable and value it compares) and whether the activity's
 * performer also receives it. The activities it is set for are NotificationProcActTable rows, its
 * recipients NotificationRecipientTable rows, both by this id as text.
 */
@Entity
@Table(name = "pm_notificationdef")
public class NotificationDefTable {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(name = "name")
	private String name;

	@Column(name = "subject", length = 1000)
	private String subject;

	@Column(name = "templatepath", length = 1000)
	private String templatePath;

	@Column(name = "conditiontype")
	private String conditionType;

	@Column(name = "conditionvarname")
	private String conditionVarName;

	@Column(name = "conditionval", length = 4000)
	private String conditionVal;

	@Column(name = "recipientperformer")
	private Boolean recipientPerformer;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getTemplatePath() {
		return templatePath;
	}

	public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}

	public String getConditionType() {
		return conditionType;
	}

	public void setConditionType(String conditionType) {
		this.conditionType = conditionType;
	}

	public String getConditionVarName() {
		return conditionVarName;
	}

	public void setConditionVarName(String conditionVarName) {
		this.conditionVarName = conditionVarName;
	}

	public String getConditionVal() {
		return conditionVal;
	}

	public void setConditionVal(String conditionVal) {
		this.conditionVal = conditionVal;
	}

	public Boolean getRecipientPerformer() {
		return recipientPerformer;
	}

	public void setRecipientPerformer(Boolean recipientPerformer) {
		this.recipientPerformer = recipientPerformer;
	}
}
