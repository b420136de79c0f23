/*
 * Carries the three labels that EmailServiceImpl copies onto the mail client when a message has
 * them. An instance can't be changed after it is built and is made only through the Builder, whose
 * setters return the builder for chaining. Any label left unset stays null.
 */
package com.valdador.pwfl.administration.email;

/**
 * Where a mail comes from, for the log of sent mail: the scheduled task, process and activity
 * that send it.
 */
public class EmailInfo {

	private final String scheduledTaskName;

	private final String processId;

	private final String activityId;

	/**
	 * The values are copied out of the builder, so later builder calls don't change this instance.
	 */
	private EmailInfo(Builder b) {
		this.scheduledTaskName = b.scheduledTaskName;
		this.processId = b.processId;
		this.activityId = b.activityId;
	}

	public static Builder builder() {
		return new Builder();
	}

	public String getScheduledTaskName() {
		return scheduledTaskName;
	}

	public String getProcessId() {
		return processId;
	}

	public String getActivityId() {
		return activityId;
	}

	public static class Builder {

		private String scheduledTaskName;

		private String processId;

		private String activityId;

		public Builder scheduledTaskName(String scheduledTaskName) {
			this.scheduledTaskName = scheduledTaskName;
			return this;
		}

		public Builder processId(String processId) {
			this.processId = processId;
			return this;
		}

		public Builder activityId(String activityId) {
			this.activityId = activityId;
			return this;
		}

		public EmailInfo build() {
			return new EmailInfo(this);
		}
	}
}
