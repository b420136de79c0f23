package com.valdador.pwfl.xpdl.util;

/**
 * Extended attributes of an activity that put something on its form: variable fields
 * (VariableToProcess_UPDATE, _VIEW, _HIDDEN) and variable tables (VARIABLE_SET, VARIABLE_SET_VIEW),
 * the names the form builder reads.
 */
public enum AcceptedFormElems {

	VariableToProcess_UPDATE,
	VariableToProcess_VIEW,
	VariableToProcess_HIDDEN,
	VARIABLE_SET,
	VARIABLE_SET_VIEW;

	/** Whether an extended attribute of this name is a form element (names are case-sensitive). */
	public static boolean isAccepted(String extAttrName) {
		if (extAttrName == null) {
			return false;
		}
		for (AcceptedFormElems elem : values()) {
			if (elem.name().equals(extAttrName)) {
				return true;
			}
		}
		return false;
	}
}
