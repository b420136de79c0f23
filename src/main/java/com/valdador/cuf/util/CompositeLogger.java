/*
 * Fans each slf4j call out to a list of delegate loggers that a subclass supplies through
 * getLoggers(), so one logging call can land in several targets. Every logging method walks that
 * list in order and forwards the entry unchanged to each delegate whose accepts() check passes for
 * the method's level; the delegate then applies its own level settings. The is*Enabled queries
 * combine both checks and report true if any one delegate would log. No state is held here, and
 * the list is fetched afresh on every call.
 */
package com.valdador.cuf.util;

import com.valdador.pwfl.util.logging.LoggerLevel;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * An slf4j logger that passes every entry to each logger of getLoggers() whose threshold accepts
 * the entry's level. Its name is the name of the first logger.
 */
public abstract class CompositeLogger implements Logger {

	/**
	 * Called once per logging or query call, so a subclass may return a list that changes over
	 * time. It must not return null, since every method iterates it or calls isEmpty on it without
	 * a check. An empty list makes every logging call do nothing and every enabled query return
	 * false.
	 */
	protected abstract List<ThresholdLogger> getLoggers();

	@Override
	public String getName() {
		List<ThresholdLogger> loggers = getLoggers();
		// Uses the first delegate regardless of thresholds, so list order decides the reported
		// name. For example, loggers [audit, app] report the audit logger's name, and an empty
		// list yields null.
		return loggers.isEmpty() ? null : loggers.get(0).getLogger().getName();
	}

	@Override
	public boolean isTraceEnabled() {
		// True only when one delegate both passes the TRACE threshold and has TRACE enabled
		// itself. The loop stops at the first such delegate, and an empty list gives false.
		// Callers that guard costly message building with this check skip that work only when no
		// delegate would write.
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.TRACE) && l.getLogger().isTraceEnabled()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isTraceEnabled(Marker marker) {
		// Same rule as the unmarked check, with the marker handed to each delegate's own
		// marker-aware check.
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.TRACE) && l.getLogger().isTraceEnabled(marker)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void trace(String msg) {
		// The delegate's isTraceEnabled is not called here: the threshold is checked, then the
		// delegate filters by its own level. For example, with [A, B] where only B accepts TRACE,
		// the message reaches B alone. If a delegate throws, the loggers after it in the list do
		// not get the entry.
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.TRACE)) {
				l.getLogger().trace(msg);
			}
		}
	}

	@Override
	public void trace(Marker marker, String msg) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.TRACE)) {
				l.getLogger().trace(marker, msg);
			}
		}
	}

	@Override
	public void trace(String format, Object arg) {
		// The format and argument go to each accepting delegate unformatted, so placeholder
		// substitution runs once in every delegate that writes.
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.TRACE)) {
				l.getLogger().trace(format, arg);
			}
		}
	}

	@Override
	public void trace(Marker marker, String format, Object arg) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.TRACE)) {
				l.getLogger().trace(marker, format, arg);
			}
		}
	}

	@Override
	public void trace(String format, Object arg1, Object arg2) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.TRACE)) {
				l.getLogger().trace(format, arg1, arg2);
			}
		}
	}

	@Override
	public void trace(Marker marker, String format, Object arg1, Object arg2) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.TRACE)) {
				l.getLogger().trace(marker, format, arg1, arg2);
			}
		}
	}

	@Override
	public void trace(String format, Object... arguments) {
		// The varargs array is passed on as the same array. Each delegate applies slf4j's usual
		// rule for a trailing Throwable among the arguments.
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.TRACE)) {
				l.getLogger().trace(format, arguments);
			}
		}
	}

	@Override
	public void trace(Marker marker, String format, Object... arguments) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.TRACE)) {
				l.getLogger().trace(marker, format, arguments);
			}
		}
	}

	@Override
	public void trace(String msg, Throwable t) {
		// The throwable is forwarded with the message, so each accepting delegate receives it and
		// may write the stack trace.
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.TRACE)) {
				l.getLogger().trace(msg, t);
			}
		}
	}

	@Override
	public void trace(Marker marker, String msg, Throwable t) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.TRACE)) {
				l.getLogger().trace(marker, msg, t);
			}
		}
	}

	@Override
	public boolean isDebugEnabled() {
		// DEBUG counterpart of the TRACE check: both the threshold and the delegate's own setting
		// must allow DEBUG, and any single delegate is enough.
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.DEBUG) && l.getLogger().isDebugEnabled()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isDebugEnabled(Marker marker) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.DEBUG) && l.getLogger().isDebugEnabled(marker)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void debug(String msg) {
		// Forwarded in list order to every delegate whose threshold accepts DEBUG. A delegate that
		// rejects DEBUG is skipped without being asked anything.
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.DEBUG)) {
				l.getLogger().debug(msg);
			}
		}
	}

	@Override
	public void debug(Marker marker, String msg) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.DEBUG)) {
				l.getLogger().debug(marker, msg);
			}
		}
	}

	@Override
	public void debug(String format, Object arg) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.DEBUG)) {
				l.getLogger().debug(format, arg);
			}
		}
	}

	@Override
	public void debug(Marker marker, String format, Object arg) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.DEBUG)) {
				l.getLogger().debug(marker, format, arg);
			}
		}
	}

	@Override
	public void debug(String format, Object arg1, Object arg2) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.DEBUG)) {
				l.getLogger().debug(format, arg1, arg2);
			}
		}
	}

	@Override
	public void debug(Marker marker, String format, Object arg1, Object arg2) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.DEBUG)) {
				l.getLogger().debug(marker, format, arg1, arg2);
			}
		}
	}

	@Override
	public void debug(String format, Object... arguments) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.DEBUG)) {
				l.getLogger().debug(format, arguments);
			}
		}
	}

	@Override
	public void debug(Marker marker, String format, Object... arguments) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.DEBUG)) {
				l.getLogger().debug(marker, format, arguments);
			}
		}
	}

	@Override
	public void debug(String msg, Throwable t) {
		// Exception entries at DEBUG follow the same fan-out; a delegate that rejects DEBUG gets
		// neither the message nor the throwable.
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.DEBUG)) {
				l.getLogger().debug(msg, t);
			}
		}
	}

	@Override
	public void debug(Marker marker, String msg, Throwable t) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.DEBUG)) {
				l.getLogger().debug(marker, msg, t);
			}
		}
	}

	@Override
	public boolean isInfoEnabled() {
		// INFO query: false when the list is empty, or when every delegate fails either the
		// threshold or its own INFO setting.
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.INFO) && l.getLogger().isInfoEnabled()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isInfoEnabled(Marker marker) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.INFO) && l.getLogger().isInfoEnabled(marker)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void info(String msg) {
		// An INFO entry is written once per accepting delegate, so two delegates that accept INFO
		// give two writes.
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.INFO)) {
				l.getLogger().info(msg);
			}
		}
	}

	@Override
	public void info(Marker marker, String msg) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.INFO)) {
				l.getLogger().info(marker, msg);
			}
		}
	}

	@Override
	public void info(String format, Object arg) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.INFO)) {
				l.getLogger().info(format, arg);
			}
		}
	}

	@Override
	public void info(Marker marker, String format, Object arg) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.INFO)) {
				l.getLogger().info(marker, format, arg);
			}
		}
	}

	@Override
	public void info(String format, Object arg1, Object arg2) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.INFO)) {
				l.getLogger().info(format, arg1, arg2);
			}
		}
	}

	@Override
	public void info(Marker marker, String format, Object arg1, Object arg2) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.INFO)) {
				l.getLogger().info(marker, format, arg1, arg2);
			}
		}
	}

	@Override
	public void info(String format, Object... arguments) {
		// Format arguments are evaluated by the caller before this method runs, so guarding costly
		// arguments with isInfoEnabled still pays off here.
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.INFO)) {
				l.getLogger().info(format, arguments);
			}
		}
	}

	@Override
	public void info(Marker marker, String format, Object... arguments) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.INFO)) {
				l.getLogger().info(marker, format, arguments);
			}
		}
	}

	@Override
	public void info(String msg, Throwable t) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.INFO)) {
				l.getLogger().info(msg, t);
			}
		}
	}

	@Override
	public void info(Marker marker, String msg, Throwable t) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.INFO)) {
				l.getLogger().info(marker, msg, t);
			}
		}
	}

	@Override
	public boolean isWarnEnabled() {
		// WARN query uses the same two-part test: a delegate whose threshold passes but whose own
		// WARN is off does not count.
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.WARN) && l.getLogger().isWarnEnabled()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isWarnEnabled(Marker marker) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.WARN) && l.getLogger().isWarnEnabled(marker)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void warn(String msg) {
		// Entries at WARN go through the same threshold filter as the lower levels; nothing here
		// changes the level of an entry between delegates.
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.WARN)) {
				l.getLogger().warn(msg);
			}
		}
	}

	@Override
	public void warn(Marker marker, String msg) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.WARN)) {
				l.getLogger().warn(marker, msg);
			}
		}
	}

	@Override
	public void warn(String format, Object arg) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.WARN)) {
				l.getLogger().warn(format, arg);
			}
		}
	}

	@Override
	public void warn(Marker marker, String format, Object arg) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.WARN)) {
				l.getLogger().warn(marker, format, arg);
			}
		}
	}

	@Override
	public void warn(String format, Object arg1, Object arg2) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.WARN)) {
				l.getLogger().warn(format, arg1, arg2);
			}
		}
	}

	@Override
	public void warn(Marker marker, String format, Object arg1, Object arg2) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.WARN)) {
				l.getLogger().warn(marker, format, arg1, arg2);
			}
		}
	}

	@Override
	public void warn(String format, Object... arguments) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.WARN)) {
				l.getLogger().warn(format, arguments);
			}
		}
	}

	@Override
	public void warn(Marker marker, String format, Object... arguments) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.WARN)) {
				l.getLogger().warn(marker, format, arguments);
			}
		}
	}

	@Override
	public void warn(String msg, Throwable t) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.WARN)) {
				l.getLogger().warn(msg, t);
			}
		}
	}

	@Override
	public void warn(Marker marker, String msg, Throwable t) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.WARN)) {
				l.getLogger().warn(marker, msg, t);
			}
		}
	}

	@Override
	public boolean isErrorEnabled() {
		// ERROR query: true as soon as one delegate passes both the ERROR threshold and its own
		// check, false for an empty list.
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.ERROR) && l.getLogger().isErrorEnabled()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isErrorEnabled(Marker marker) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.ERROR) && l.getLogger().isErrorEnabled(marker)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void error(String msg) {
		// Even ERROR entries are filtered by each delegate's threshold, so a delegate that rejects
		// ERROR never sees errors, and nothing is logged when no delegate accepts.
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.ERROR)) {
				l.getLogger().error(msg);
			}
		}
	}

	@Override
	public void error(Marker marker, String msg) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.ERROR)) {
				l.getLogger().error(marker, msg);
			}
		}
	}

	@Override
	public void error(String format, Object arg) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.ERROR)) {
				l.getLogger().error(format, arg);
			}
		}
	}

	@Override
	public void error(Marker marker, String format, Object arg) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.ERROR)) {
				l.getLogger().error(marker, format, arg);
			}
		}
	}

	@Override
	public void error(String format, Object arg1, Object arg2) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.ERROR)) {
				l.getLogger().error(format, arg1, arg2);
			}
		}
	}

	@Override
	public void error(Marker marker, String format, Object arg1, Object arg2) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.ERROR)) {
				l.getLogger().error(marker, format, arg1, arg2);
			}
		}
	}

	@Override
	public void error(String format, Object... arguments) {
		// Same per-delegate forwarding with the varargs array unchanged. A failure inside one
		// delegate stops the loop and propagates to the caller.
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.ERROR)) {
				l.getLogger().error(format, arguments);
			}
		}
	}

	@Override
	public void error(Marker marker, String format, Object... arguments) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.ERROR)) {
				l.getLogger().error(marker, format, arguments);
			}
		}
	}

	@Override
	public void error(String msg, Throwable t) {
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.ERROR)) {
				l.getLogger().error(msg, t);
			}
		}
	}

	@Override
	public void error(Marker marker, String msg, Throwable t) {
		// Last overload of the fan-out: the marker, message and throwable pass through untouched
		// to each delegate that accepts ERROR.
		for (ThresholdLogger l : getLoggers()) {
			if (l.accepts(LoggerLevel.ERROR)) {
				l.getLogger().error(marker, msg, t);
			}
		}
	}

}
