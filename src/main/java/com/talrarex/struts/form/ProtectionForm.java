/*
 * Carries a protection setting between a Struts page and its action: a rights level, a user or
 * group name, three Boolean right flags, four fields for an index condition (id, operator, values
 * and condition type) and a protector string. Each field is private and is reached through its own
 * getter and setter. validate accepts everything and reset changes nothing, so the form holds
 * whatever the request or caller last set.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class ProtectionForm extends ActionForm{
    
    private String rightLevel ;
    private String userName ;
    /**
     * These three flags use the Boolean wrapper rather than the primitive type, so each one is
     * null until it is set, and code that unboxes them must allow for that.
     */
    private Boolean addDocument;
    /**
     * isGroup is a String, not a boolean, so the values it accepts are decided by the code that
     * reads it.
     */
    private String isGroup;
    private Boolean conditionRight;
    private Boolean printingRight;
    
    /**
     * The form keeps these four condition fields side by side and enforces no rule that links
     * them.
     */
    private String indexId;
    private String varOperator;
    private String indexValues;
    private String conditionType;
    
    private String protector;
    
    @Override
    public ActionErrors validate(ActionMapping aMapping, HttpServletRequest aRequest) {
        // A null result means Struts sees no validation errors.
        return null;
    }

    @Override
    public void reset(ActionMapping aMapping, HttpServletRequest aRequest) {
    }
    
    public String getRightLevel()
    {
        return rightLevel;
    }
    public void setRightLevel(String aRightLevel)
    {
        this.rightLevel = aRightLevel;
    }
    public String getUserName()
    {
        return userName;
    }
    public void setUserName(String aUserName)
    {
        this.userName = aUserName;
    }
    public Boolean getAddDocument()
    {
        return addDocument;
    }
    public void setAddDocument(Boolean aAddDocument)
    {
        this.addDocument = aAddDocument;
    }
    public String getIsGroup()
    {
        return isGroup;
    }
    public void setIsGroup(String aIsGroup)
    {
        this.isGroup = aIsGroup;
    }

    public Boolean getConditionRight() {
        return conditionRight;
    }

    public void setConditionRight(Boolean conditionRight) {
        this.conditionRight = conditionRight;
    }

    public String getIndexId() {
        return indexId;
    }

    public void setIndexId(String indexId) {
        this.indexId = indexId;
    }

    public String getVarOperator() {
        return varOperator;
    }

    public String getProtector() {
		return protector;
	}

	public void setProtector(String protector) {
		this.protector = protector;
	}

	public void setVarOperator(String varOperator) {
        this.varOperator = varOperator;
    }

    public String getIndexValues() {
        return indexValues;
    }

    public void setIndexValues(String indexValues) {
        this.indexValues = indexValues;
    }

    public String getConditionType() {
        return conditionType;
    }

    public void setConditionType(String conditionType) {
        this.conditionType = conditionType;
    }

    public Boolean getPrintingRight() {
        return printingRight;
    }

    public void setPrintingRight(Boolean printingRight) {
        this.printingRight = printingRight;
    }
    
    
}
