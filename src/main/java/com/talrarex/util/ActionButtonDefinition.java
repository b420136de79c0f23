/*
 * Holds the settings of one action button as six string properties with plain getters and setters
 * and no logic of its own. The two flag fields hold text, not booleans, and start as "FALSE"; the
 * setters store whatever string or null they are given without checking it, so callers must
 * compare the text themselves.
 */
package com.talrarex.util;

public class ActionButtonDefinition {
	
	private String sVariable;
	
	//ajax link eventu
	private String sActionLink;
	
	//nazwa przycisku
	private String sButtonName;
	
	//zawartość okna akcji
	private String windowConfiguration;
	
	//czy wysyłać formularz akcji
	private String bSaveForm = "FALSE";
	
	//czy zdefiniowano
	private String bActive = "FALSE";
	
	public String getWindowConfiguration() {
		return windowConfiguration;
	}
	public void setWindowConfiguration(String windowConfiguration) {
		this.windowConfiguration = windowConfiguration;
	}
	public String getBSaveForm() {
		return bSaveForm;
	}
	public void setBSaveForm(String saveForm) {
		bSaveForm = saveForm;
	}
	public String getBActive() {
		return bActive;
	}
	public void setBActive(String active) {
		bActive = active;
	}
	public String getSActionLink() {
		return sActionLink;
	}
	public void setSActionLink(String actionLink) {
		sActionLink = actionLink;
	}
	public String getSButtonName() {
		return sButtonName;
	}
	public void setSButtonName(String buttonName) {
		sButtonName = buttonName;
	}
	public String getSVariable() {
		return sVariable;
	}
	public void setSVariable(String variable) {
		sVariable = variable;
	}
}
