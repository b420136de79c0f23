/*
 * Plain mutable holder for one variable check: string settings for action, check-if and condition,
 * a message, and two boolean flags, with no logic beyond getters and setters.
 */
package com.talrarex.util;

public class CheckVariableDefinition {
    private String sAction = null;
    private String sCheckIf = null;
    private String sCondition = null;
    /**
     * The defaults differ: bAlert starts true and bCheck starts false, so a new instance has alert
     * switched on until setBAlert(false) is called.
     */
    private boolean bAlert = true;
    private String sMessage = null;
    private boolean bCheck = false;
    
    public boolean isBCheck() {
        return bCheck;
    }
    public void setBCheck(boolean check) {
        this.bCheck = check;
    }
    
    public String getSAction() {
        return sAction;
    }
    
    /**
     * The parameter is named enable, but its value is stored as the action.
     */
    public void setSAction(String enable) {
        this.sAction = enable;
    }
    
    public String getSCheckIf() {
        return sCheckIf;
    }
    
    public void setSCheckIf(String checkIf) {
        this.sCheckIf = checkIf;
    }
    
    public String getSCondition() {
        return sCondition;
    }
    
    public void setSCondition(String condition) {
        this.sCondition = condition;
    }
    
    public boolean isBAlert() {
        return bAlert;
    }
    
    public void setBAlert(boolean alert) {
        this.bAlert = alert;
    }
    
    public String getSMessage() {
        return sMessage;
    }
    
    public void setSMessage(String message) {
        this.sMessage = message;
    }
}
