package com.valdador.pwfl.archive;

/**
 * What a user may do with a file attached to a process: show it, detach it from the process, or change it.
 */
public enum FileAction {
	SHOW, DETACH, CHANGE
}
