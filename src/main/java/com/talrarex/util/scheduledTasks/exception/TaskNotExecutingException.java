package com.talrarex.util.scheduledTasks.exception;

/**
 * Thrown when a scheduled task is asked for its progress or to be cancelled while it is not running.
 */
public class TaskNotExecutingException extends Exception {
	private static final long serialVersionUID = 1L;

	public TaskNotExecutingException() {
		super("The task is not being executed");
	}
}
