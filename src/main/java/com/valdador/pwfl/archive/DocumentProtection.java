package com.valdador.pwfl.archive;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A condition-based protection of a document class: a user (or a group, when isGroup) sees only
 * the documents of the class that meet the condition, an SQL condition on the class's index
 * columns in which &lt;USERNAME&gt; stands for the user's name. conditionType says how the
 * condition was made (by an index value, the user's organizational unit, ...).
 */
@Entity
@Table(name = "pm_docclass_protection")
public class DocumentProtection {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "docclass_id", nullable = false)
	private DocumentClass documentClass;

	/** User name, or group name when isGroup. */
	@Column(name = "userid", length = 255)
	private String userId;

	@Column(name = "isgroup")
	private Boolean isGroup;

	@Column(name = "condition", length = 4000)
	private String condition;

	@Column(name = "conditiontype", length = 100)
	private String conditionType;

	/** The protector (interface protection) the row belongs to, if any. */
	@Column(name = "protector", length = 255)
	private String protector;

	public Long getId() {
		return id;
	}

	public DocumentClass getDocumentClass() {
		return documentClass;
	}

	public void setDocumentClass(DocumentClass documentClass) {
		this.documentClass = documentClass;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Boolean getIsGroup() {
		return isGroup;
	}

	public void setIsGroup(Boolean isGroup) {
		this.isGroup = isGroup;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getConditionType() {
		return conditionType;
	}

	public void setConditionType(String conditionType) {
		this.conditionType = conditionType;
	}

	public String getProtector() {
		return protector;
	}

	public void setProtector(String protector) {
		this.protector = protector;
	}
}
