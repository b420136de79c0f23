/*
 * Holds one parameter of a scheduled task: its owning task, its type stored as a class name, its
 * value as text and its position. The objects sort by position through compareTo.
 * ScheduledTasksMethods creates them in addScheduledTaskParameter and reads or updates them by id.
 */
package com.talrarex.database.scheduledTasks;

public class ScheduledTasksParametersTable implements Comparable<ScheduledTasksParametersTable> {

	private Long id;
	private ScheduledTasksTable scheduled_task;
	private String parameter_type;
	private String parameter_value;
	private Integer parameter_position;

	public ScheduledTasksParametersTable() {


	}

	public ScheduledTasksParametersTable(ScheduledTasksTable scheduled_task, String parameter_type, String parameter_value,Integer parameter_position) {

		this.scheduled_task = scheduled_task;
		this.parameter_type = parameter_type;
		this.parameter_value = parameter_value;
		this.parameter_position = parameter_position;
	}

	public Long getId() {
		return this.id;
	}

	/**
	 * Private, and neither constructor sets the id, so a new parameter has a null id until
	 * Hibernate assigns one when the row is written.
	 */
	private void setId(Long id) {
		this.id = id;
	}

	public String getParameter_type() {
		return this.parameter_type;
	}

	public void setParameter_type(String parameter_type) {
		this.parameter_type = parameter_type;
	}

	public String getParameter_value() {
		return this.parameter_value;
	}

	public void setParameter_value(String parameter_value) {
		this.parameter_value = parameter_value;
	}

	public Integer getParameter_position() {
		return this.parameter_position;
	}

	public void setParameter_position(Integer parameter_position) {
		this.parameter_position = parameter_position;
	}

	public ScheduledTasksTable getScheduled_task() {
		return this.scheduled_task;
	}

	public void setScheduled_task(ScheduledTasksTable scheduled_task) {
		this.scheduled_task = scheduled_task;
	}

	/**
	 * Orders by parameter_position alone. For example, positions 2 and 5 give -1, and equal
	 * positions give 0. Both positions must be non-null because intValue is called on each.
	 */
	@Override
	public int compareTo(ScheduledTasksParametersTable o) {
		if(this.parameter_position.intValue() > o.getParameter_position().intValue())
			return 1;
		else if(this.parameter_position.intValue() < o.getParameter_position().intValue())
				return -1;
		else
			return 0;
	}
}
