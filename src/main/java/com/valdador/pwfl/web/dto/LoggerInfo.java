package com.valdador.pwfl.web.dto;

import lombok.Data;

/**
 * A message that a client (browser script) sends to be written into the server log: the message,
 * where it came from (page or script and line) and the user's browser.
 */
@Data
public class LoggerInfo {

	private String message;
	private String source;
	private String userAgent;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[client]");
		if (source != null) {
			sb.append(' ').append(source).append(':');
		}
		sb.append(' ').append(message);
		if (userAgent != null) {
			sb.append(" (").append(userAgent).append(')');
		}
		return sb.toString();
	}
}
