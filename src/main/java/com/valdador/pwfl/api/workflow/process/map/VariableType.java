package com.valdador.pwfl.api.workflow.process.map;

/**
 * Data type of a process variable in the process map.
 */
public enum VariableType {
	STRING,
	INTEGER,
	FLOAT,
	BOOLEAN,
	DATE,
	DATETIME
}
