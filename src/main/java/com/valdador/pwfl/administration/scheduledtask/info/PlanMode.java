package com.valdador.pwfl.administration.scheduledtask.info;

/**
 * How a scheduled task is planned: once at its first run, periodically (period, within starting and
 * ending hours), a number of days before the end of each month at a set hour and minute, or by a cron
 * expression.
 */
public enum PlanMode {
	RUN_ONCE,
	PERIODIC,
	AT_THE_END_OF_MONTH,
	CRON
}
