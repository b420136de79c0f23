/*
 * Holds one recipient entry of a notification definition: the definition id, the kind of
 * recipient, its value and a recipientExcluded string.
 */
package com.talrarex.database;

public class NotificationRecipientTable {

	/**
	 * String codes for kinds of recipient. Nothing in this class checks recipientType against
	 * them, so any string can be stored.
	 */
	public static final String recipientUser = "user";
	public static final String recipientGroup = "group";
	public static final String recipientPosition = "position";
	public static final String recipientParticipantHigherPosition = "participanthigherposition";
	public static final String recipientParticipant = "participant";
	public static final String recipientAllParticipants = "allparticipants";
	
	private Long id;
	private String notificationDefId;
	private String recipientType;
	private String recipientVal;
	private String recipientExcluded;
	
	public NotificationRecipientTable(){
		
	}
	
	/**
	 * id is not set here and stays null until setId is called.
	 */
	public NotificationRecipientTable(String notificationDefId, String recipientType,String recipientVal, String recipientExcluded){
		this.notificationDefId = notificationDefId;
		this.recipientType = recipientType;
		this.recipientVal = recipientVal;
		this.recipientExcluded = recipientExcluded;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNotificationDefId() {
		return notificationDefId;
	}

	public void setNotificationDefId(String notificationDefId) {
		this.notificationDefId = notificationDefId;
	}

	public String getRecipientType() {
		return recipientType;
	}

	public void setRecipientType(String recipientType) {
		this.recipientType = recipientType;
	}

	public String getRecipientVal() {
		return recipientVal;
	}

	public void setRecipientVal(String recipientVal) {
		this.recipientVal = recipientVal;
	}

	public String getRecipientExcluded() {
		return recipientExcluded;
	}

	public void setRecipientExcluded(String recipientExcluded) {
		this.recipientExcluded = recipientExcluded;
	}
	
}
