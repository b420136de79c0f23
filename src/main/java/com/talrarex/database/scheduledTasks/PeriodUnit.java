package com.talrarex.database.scheduledTasks;

/**
 * The unit of a scheduled task's period. The audit key is the name the task forms and the audit
 * formatters use for it ("minute", "hour", …).
 */
public enum PeriodUnit {

	MINUTES("minute"),
	HOURS("hour"),
	DAYS("day"),
	MONTHS("month"),
	YEARS("year");

	private final String auditKey;

	PeriodUnit(String auditKey) {
		this.auditKey = auditKey;
	}

	public String getAuditKey() {
		return auditKey;
	}
}
