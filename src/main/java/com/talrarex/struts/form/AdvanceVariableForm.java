/*
 * Holds one advance search variable as a Struts form bean: eight text fields, each with a getter
 * and setter. Struts fills it from request parameters through the no-argument constructor, or code
 * builds it by copying from an AdvanceSearchVariableTable row or a ReportVariableForm. validate
 * and reset do nothing, so values stay exactly as set.
 */
package com.talrarex.struts.form;

import com.talrarex.database.AdvanceSearchVariableTable;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class AdvanceVariableForm extends ActionForm {
	public static int CONST_INT_ADVANCE_FORM_SIZE=200;
	private String			name;
	private String			viewname;
	private String			value;
	private String			value2;
	private String			sortType;
	private String			position;
	private String			active;
	private String          upperCase;
    
	/**
	 * Returning null tells Struts no errors were found, so every input passes.
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		return null;
	}
	
	
    /**
     * Struts creates form beans through this constructor and then calls the setters, so it must
     * stay public and take no arguments.
     */
    public AdvanceVariableForm(){
    	
    }

    public AdvanceVariableForm(AdvanceSearchVariableTable asvt){
    	this.name=asvt.getName();
    	// viewname starts as a copy of name; a null name becomes the four-letter text "null" here,
    	// not null.
    	this.viewname=this.name+"";
		this.value=asvt.getValue();
		this.value2=asvt.getValue2();
		this.sortType=asvt.getSortType();
		this.position=asvt.getPosition();
		this.active=asvt.getActive();
		this.upperCase=asvt.getUppercase();
    }
    
    /**
     * Copies seven fields from the report form; upperCase is not among them and stays null.
     */
    public AdvanceVariableForm(ReportVariableForm r){
    	this.name=r.getName();
    	this.viewname=r.getViewname();
		this.value=r.getValue();
		this.value2=r.getValue2();
		this.sortType=r.getSortType();
		this.position=r.getPosition();
		this.active=r.getActive();
    }
	
    /**
     * Nothing is cleared before Struts populates the form, so a reused instance keeps values for
     * any parameters the request leaves out.
     */
    @Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}

	public String getSortType() {
		return sortType;
	}

	public void setSortType(String sortType) {
		this.sortType = sortType;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}


	public String getViewname() {
		return viewname;
	}


	public void setViewname(String viewname) {
		this.viewname = viewname;
	}


	public String getUpperCase() {
		return upperCase;
	}


	public void setUpperCase(String upperCase) {
		this.upperCase = upperCase;
	}


}
