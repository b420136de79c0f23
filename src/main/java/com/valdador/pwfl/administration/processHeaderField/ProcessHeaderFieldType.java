package com.valdador.pwfl.administration.processHeaderField;

/**
 * What a field of a process's header (above its form) shows.
 */
public enum ProcessHeaderFieldType {
	PROCESS_NAME,
	PROCESS_DESCRIPTION,
	PROCESS_ID,
	CREATOR,
	CREATION_DATE,
	ACTIVITY_NAME,
	ACTIVITY_DEADLINE
}
