package com.valdador.pwfl.util.logging;

/**
 * Logging levels, lowest first: a threshold of one level lets that level and every higher one pass.
 */
public enum LoggerLevel {
	TRACE, DEBUG, INFO, WARN, ERROR;

	/** True when an entry of the given level passes this threshold. */
	public boolean allows(LoggerLevel level) {
		return level.ordinal() >= ordinal();
	}
}
