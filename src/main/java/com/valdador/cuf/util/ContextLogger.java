/*
 * Per-class logger that sends each entry to its own SLF4J logger and also to a logger registered
 * for the current thread.
 */
package com.valdador.cuf.util;

import com.valdador.pwfl.util.logging.LoggerLevel;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Composite logger. Logs entries to both internal and thread context logger.
 * Context logger can be set via <em>set()</em> method and removed via <em>clear()</em>
 * method.
 */
public class ContextLogger extends CompositeLogger {

    /**
     * Holds at most one logger per thread, and a second set replaces the first. Pooled threads
     * keep it until clear removes it.
     */
    private static ThreadLocal<ThresholdLogger> contextLogger = new ThreadLocal<>();

    private Logger logger;

    private ContextLogger(Class<?> clazz) {
        this.logger = LoggerFactory.getLogger(clazz);
    }

    public static Logger getLogger(Class<?> clazz) {
        return new ContextLogger(clazz);
    }

    public static void set(Logger logger) {
        set(logger, null);
    }

    public static void set(Logger logger, LoggerLevel level) {
        // A null level is passed through unchanged to ThresholdLogger.
        contextLogger.set(new ThresholdLogger(logger, level));
    }

    public static void clear() {
        contextLogger.remove();
    }

    @Override
    protected List<ThresholdLogger> getLoggers() {
        List<ThresholdLogger> logs = new ArrayList<>();
        // The list is rebuilt on every call, so a logger created before set still reaches the
        // thread logger.
        logs.add(new ThresholdLogger(logger, null));
        ThresholdLogger threadLogger = contextLogger.get();
        if (threadLogger != null) {
            logs.add(threadLogger);
        }
        return logs;
    }

}
