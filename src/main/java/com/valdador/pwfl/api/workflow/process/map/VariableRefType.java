package com.valdador.pwfl.api.workflow.process.map;

/**
 * How an activity refers to a process variable: shown read-only or editable.
 */
public enum VariableRefType {
	VIEW,
	UPDATE
}
