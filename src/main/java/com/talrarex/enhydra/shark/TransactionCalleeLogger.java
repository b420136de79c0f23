package com.talrarex.enhydra.shark;

import com.lutris.appserver.server.sql.DBTransaction;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/*
 * Logs the callers (class, method and line) that lead to the creation of a DBTransaction.
 */
public class TransactionCalleeLogger {
	/**
	 * Frames from classes under these package prefixes mark where the trace is cut off.
	 */
	private static final String[] systemClassPrefixes = new String[]{"com.talrarex", "com.valdador"};

	/**
	 * logs trace info about DBTransaction creation when trace logging enabled
	 * @param log logger used for the trace output
	 * @param transaction 
	 * */
	public static synchronized void logCallee(Logger log, DBTransaction transaction){
		// Stack walking is costly, so it runs only with trace logging enabled. The method is
		// synchronized so lines from concurrent calls do not interleave.
		try {
			if (!log.isTraceEnabled())
				return;

			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			if (stackTraceElements == null || stackTraceElements.length <=3)
				return;

			List<String> stackLogs = new ArrayList<String>();
			int iLastSystemClassPos = 0;
			// Frames 0 to 2 are skipped, and each entry at index i is stored at list position i -
			// 3.
			for (int i = 3; i < stackTraceElements.length; i++) {
				StackTraceElement stackTraceElement = stackTraceElements[i];
				String className = stackTraceElement.getClassName();
				String stackLog = "transationId: ";
				stackLog = stackLog.concat(String.valueOf(transaction.hashCode())).concat(", ");
				stackLog = stackLog.concat(className).concat(".");
				stackLog = stackLog.concat(stackTraceElement.getMethodName()).concat(", line: ");
				stackLog = stackLog.concat(String.valueOf(stackTraceElement.getLineNumber()));
				stackLogs.add(stackLog);
				for (String systemClassPrefix : systemClassPrefixes) {
					if (className.startsWith(systemClassPrefix)) {
						// detecting "system" class for which calls are really required to create transaction
						iLastSystemClassPos = new Integer(i-2);
						break;
					}
				}
			}
			// trim stack of callees as much as we detect 'system-code' callee 
			if (stackLogs.size() >= iLastSystemClassPos)
				stackLogs = stackLogs.subList(0, iLastSystemClassPos);

			for (String stackLog : stackLogs) {
				log.trace("createDBTransaction callee: " + stackLog);
			}
		} catch (Exception e) {
			// Tracing must never break transaction creation, so failures are only logged.
			log.error(e.getMessage(), e); // it is just some footprint for trace
		}
	}
}
