package com.valdador.pwfl.xpdl.util;

/**
 * The element of an XPDL package that a validation error is about.
 */
public enum ValidationErrorLevel {
	GLOBAL,
	PROCESS,
	VARIABLE,
	TRANSITION,
	ACTIVITY,
	ACTIVITY_APPLICATION,
	ACTIVITY_APPLICATION_PARAM
}
