/*
 * Holds the settings of one add-file button: a text flag that starts as "FALSE", a button name, a
 * document class name and id, and a source string, all plain properties with no logic beyond
 * storing them.
 */
package com.talrarex.util;

public class AddFileDefinition {

	private String bActive = "FALSE";
	
	public String getBActive() {
		return bActive;
	}
	public void setBActive(String active) {
		bActive = active;
	}
	//nazwa przycisku
	private String sButtonName;
	//nazwa klasy dokumentu do dodania
	private String sDocClassName;
	//id klasy dokumentu do dodania
	private String sDocClassId;
	//obiekt jaki zostanie dodany
	private String sSource;
	
	/**
	 * Leaves every string null except the flag, which stays "FALSE".
	 */
	public AddFileDefinition() {}
	
	/**
	 * Fills only the button and document-class fields; sSource stays null and the flag keeps
	 * "FALSE", so this constructor does not mark the definition active.
	 */
	public AddFileDefinition(String buttonName, String docClassName, String docClassId) {
		sButtonName = buttonName;
		sDocClassName = docClassName;
		sDocClassId = docClassId;
	}
	
	public String getSButtonName() {
		return sButtonName;
	}
	public void setSButtonName(String buttonName) {
		sButtonName = buttonName;
	}
	public String getSDocClassName() {
		return sDocClassName;
	}
	public void setSDocClassName(String docClassName) {
		sDocClassName = docClassName;
	}
	public String getSDocClassId() {
		return sDocClassId;
	}
	public void setSDocClassId(String docClassId) {
		sDocClassId = docClassId;
	}
	public String getSSource() {
		return sSource;
	}

	public void setSSource(String source) {
		sSource = source;
	}

	
}
