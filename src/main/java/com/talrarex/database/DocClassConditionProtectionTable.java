/*
 * Holds a document-class protection rule: a user or group, a condition and its type, and a
 * protector value. The document class id is kept as a Long, but getDocClassId and setDocClassId
 * read and write it as a String. One constructor copies every field from a DocumentProtection.
 */
package com.talrarex.database;

import com.valdador.pwfl.archive.DocumentProtection;

@Deprecated
public class DocClassConditionProtectionTable {
	private Long id;
	private Long dcId;
	private String userId;
	private String isGroup;
	private String condition;
	private String conditionType;
	private String protector;
	
	/**
	 * docClassId must be a decimal number string. Otherwise, null included, Long.valueOf throws
	 * NumberFormatException.
	 */
	public DocClassConditionProtectionTable(String docClassId, String userId, String isGroup, String conditionType, String condition){
		this.dcId = Long.valueOf(docClassId);
		this.userId = userId;
		this.isGroup = isGroup; 
		this.condition = condition;
		this.conditionType = conditionType;
	}
	
	/**
	 * Sets only the class id and the protector; userId, isGroup, condition and conditionType stay
	 * null.
	 */
	public DocClassConditionProtectionTable(String docClassId, String protector){
		this.dcId = Long.valueOf(docClassId);
		this.protector = protector;
	}
	
	public DocClassConditionProtectionTable(){
		
	}
	
	/**
	 * Stores isGroup as the string form of the source value and takes the class id from the linked
	 * document class.
	 */
	public DocClassConditionProtectionTable(DocumentProtection documentProtection) {
		this.id = documentProtection.getId();
		this.dcId = documentProtection.getDocumentClass().getId();
		this.userId = documentProtection.getUserId();
		this.isGroup = String.valueOf(documentProtection.getIsGroup());
		this.condition = documentProtection.getCondition();
		this.conditionType = documentProtection.getConditionType();
		this.protector = documentProtection.getProtector();
	}
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	
	/**
	 * Returns the text "null", not a null reference, when no class id is set.
	 */
	public String getDocClassId() {
		return String.valueOf(dcId);
	}

	public void setDocClassId(String docClassId) {
		setDcId(Long.valueOf(docClassId));
	}
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public String getIsGroup() {
		return isGroup;
	}
	public void setIsGroup(String isGroup) {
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

	/**
	 * Package-private access to the numeric id. setDocClassId parses its string argument and
	 * passes the result through setDcId.
	 */
	Long getDcId() {
		return dcId;
	}

	void setDcId(Long dcId) {
		this.dcId = dcId;
	}
}
