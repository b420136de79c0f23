package com.valdador.pwfl.calendar.user;

/**
 * What removing a user's event did: deleted it (the user's own event), or cancelled it (an event with
 * participants, who see it cancelled).
 */
public enum DeleteUserEventResult {
	DELETED,
	CANCELLED
}
