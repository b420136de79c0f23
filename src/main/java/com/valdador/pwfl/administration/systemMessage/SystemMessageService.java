package com.valdador.pwfl.administration.systemMessage;

/** System messages to the users. */
public interface SystemMessageService {

	/** The message as it may be stored: an HTML message keeps only safe markup (no scripts, no event handlers). */
	String sanitizeMessage(String message, SystemMessageType messageType);
}
