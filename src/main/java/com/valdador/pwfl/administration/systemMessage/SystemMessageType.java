package com.valdador.pwfl.administration.systemMessage;

/** How a system message's text is shown: as plain text, or as HTML (kept to safe markup). */
public enum SystemMessageType {
	TEXT,
	HTML
}
