package com.talrarex.util.scheduledTasks.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j appender that writes what a scheduled task logs while it runs with history into a file of
 * its own: &lt;directory&gt;/&lt;taskId&gt;/&lt;historyId&gt;.log, by the MDC keys that Task puts
 * ("taskId", "historyId"). Events without them are left to the other appenders. The last instance
 * that log4j configures is the one Task closes the files through when a run ends.
 */
public class TaskMDCBasedAppender extends AppenderSkeleton {

	private static volatile TaskMDCBasedAppender instance;

	private String directory = "logs/scheduledTasks";
	private final Map<String, Writer> writers = new HashMap<String, Writer>();

	public TaskMDCBasedAppender() {
		instance = this;
	}

	public static TaskMDCBasedAppender getInstance() {
		return instance;
	}

	public String getDirectory() {
		return directory;
	}

	/** The directory of the task logs (log4j property "Directory"). */
	public void setDirectory(String directory) {
		this.directory = directory;
	}

	@Override
	protected synchronized void append(LoggingEvent event) {
		Object taskId = event.getMDC("taskId");
		Object historyId = event.getMDC("historyId");
		if (taskId == null || historyId == null) {
			return;
		}
		String key = taskId + "/" + historyId;
		try {
			Writer writer = writers.get(key);
			if (writer == null) {
				File file = new File(new File(directory, taskId.toString()), historyId + ".log");
				file.getParentFile().mkdirs();
				writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
				writers.put(key, writer);
			}
			writer.write((layout != null ? layout : new PatternLayout("%d %-5p %c - %m%n")).format(event));
			String[] throwable = layout == null || layout.ignoresThrowable() ? event.getThrowableStrRep() : null;
			if (throwable != null) {
				for (String line : throwable) {
					writer.write(line);
					writer.write(System.lineSeparator());
				}
			}
			writer.flush();
		} catch (IOException e) {
			errorHandler.error("Writing the log of task " + key + " failed", e, 0, event);
		}
	}

	/** Closes the log files of the task's runs. */
	public synchronized void close(Object taskId) {
		String prefix = taskId + "/";
		for (Iterator<Map.Entry<String, Writer>> it = writers.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Writer> entry = it.next();
			if (entry.getKey().startsWith(prefix)) {
				closeQuietly(entry.getValue());
				it.remove();
			}
		}
	}

	@Override
	public synchronized void close() {
		for (Writer writer : writers.values()) {
			closeQuietly(writer);
		}
		writers.clear();
		closed = true;
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

	private static void closeQuietly(Writer writer) {
		try {
			writer.close();
		} catch (IOException e) {
			// the file is given up either way
		}
	}
}
