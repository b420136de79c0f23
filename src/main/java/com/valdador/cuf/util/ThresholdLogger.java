package com.valdador.cuf.util;

import com.valdador.pwfl.util.logging.LoggerLevel;

import org.slf4j.Logger;

/**
 * A logger with a minimum level: entries below the threshold are not passed on. A null threshold
 * passes everything the wrapped logger itself accepts.
 */
public class ThresholdLogger {

	private final Logger logger;

	private final LoggerLevel threshold;

	public ThresholdLogger(Logger logger, LoggerLevel threshold) {
		this.logger = logger;
		this.threshold = threshold;
	}

	public Logger getLogger() {
		return logger;
	}

	public LoggerLevel getThreshold() {
		return threshold;
	}

	/** True when an entry of the given level is to go to the wrapped logger. */
	public boolean accepts(LoggerLevel level) {
		return threshold == null || threshold.allows(level);
	}
}
