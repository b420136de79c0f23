/*
 * Describes a set of activity variables: an untyped list whose entries are ActivityVariable
 * objects, plus display settings such as a JSON table definition, a local-table flag, a collapsed
 * flag and a title. GetActivityVariable looks an entry up by name with a linear scan in list
 * order, and the other methods only read or replace single fields.
 */
package com.talrarex.util;

import java.util.ArrayList;

public class ActivitySetDefinition {

	/**
	 * Raw list; GetActivityVariable casts every element to ActivityVariable, so adding any other
	 * type makes that lookup throw a ClassCastException.
	 */
	private ArrayList asVariables = null;
	private String bActive = "FALSE";
	private String tableJsonDefinition;
	private boolean tableLocal;
	private boolean isCollapsed;
	private String variableSetTitle;
	
	public ActivitySetDefinition() {
		 // The list starts empty rather than null, so a lookup on a new object returns null
		 // instead of failing.
		 asVariables = new ArrayList();
	}
	
	/**
	 * Returns the first entry whose name is equal to sVariableName, so with duplicate names later
	 * entries are never found; neither the argument nor any stored name may be null, because
	 * compareTo is called on the stored name with the argument.
	 */
	public ActivityVariable GetActivityVariable(String sVariableName) {
		for (int i = 0; i < asVariables.size(); i++) {
			ActivityVariable activityVar = (ActivityVariable) asVariables.get(i);
			if (activityVar.m_sVariableName.compareTo(sVariableName) == 0) {
				return activityVar;
			}
		}
		return null;
	}

	public ArrayList getAsVariables() {
		return asVariables;
	}

	public String getBActive() {
		return bActive;
	}

	public String getTableJsonDefinition() {
		return tableJsonDefinition;
	}

	/**
	 * Replaces the list itself; a null list makes the next GetActivityVariable call throw.
	 */
	public void setAsVariables(ArrayList asVariables) {
		this.asVariables = asVariables;
	}

	public void setBActive(String active) {
		bActive = active;
	}

	public void setTableJsonDefinition(String tableJsonDefinition) {
		this.tableJsonDefinition = tableJsonDefinition;
	}

	public boolean isTableLocal() {
		return tableLocal;
	}

	public void setTableLocal(boolean tableLocal) {
		this.tableLocal = tableLocal;
	}

	public boolean isCollapsed() {
		return isCollapsed;
	}

	public void setCollapsed(boolean isCollapsed) {
		this.isCollapsed = isCollapsed;
	}

	public String getVariableSetTitle() {
		return variableSetTitle;
	}

	public void setVariableSetTitle(String variableSetTitle) {
		this.variableSetTitle = variableSetTitle;
	}

	
}
