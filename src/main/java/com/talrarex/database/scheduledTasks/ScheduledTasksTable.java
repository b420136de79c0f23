/*
 * Holds one scheduled task: the class and method names to call, active and processing flags,
 * first, next and last run dates, a period in milliseconds, an optional category, a history flag
 * and a plan mode. It also carries its parameter rows and history entries. ScheduledTasksMethods
 * saves, merges, deletes and queries these objects, and its fetch-join queries fill the parameter
 * list in the same select.
 */
package com.talrarex.database.scheduledTasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;

public class ScheduledTasksTable {

	private Long id;
	private String name;
	private String description;
	private Boolean is_active;
	private Boolean is_processing;
	private Boolean saveHistory;
	private String class_name;
	private String method_name;
	private Date first_run;
	private Date next_run;
	private Date last_run;
	private Long period_miliseconds;
	private ScheduledTaskCategory category;
	/**
	 * Lombok generates getPlanMode and setPlanMode for this field. Only the constructor that takes
	 * a PlanMode sets it; the others leave it null.
	 */
	@lombok.Getter @lombok.Setter private PlanMode planMode;
	
	/**
	 * Starts as an empty list, so a new task can take parameters through
	 * getScheduled_tasks_parameters().add, as addScheduledTaskParameter does, without a null
	 * check.
	 */
	private List<ScheduledTasksParametersTable> scheduled_tasks_parameters = new ArrayList<ScheduledTasksParametersTable>();
	/**
	 * Has no initializer, so it stays null until setHistoryEntries is called.
	 */
	private List<ScheduledTaskHistory> historyEntries;

	/**
	 * Sets both flags to false rather than null. This matters when the object serves as an example
	 * in getScheduledTaskByExample, where non-null values become filters.
	 */
	public ScheduledTasksTable() {
		is_active = false;
		is_processing = false;
	}
	
	/**
	 * Sets is_processing to false. It leaves saveHistory, category and planMode null and keeps the
	 * empty parameter list.
	 */
	public ScheduledTasksTable(String name, String description, Boolean is_active, String class_name, String method_name,
				 Date first_run, Date next_run, Date last_run, Long period_miliseconds) {

		is_processing = false;
		this.name 			= name;
		this.description 	= description;
		this.is_active 		= is_active;
		this.class_name 	= class_name;
		this.method_name 	= method_name;
		this.first_run 		= first_run;
		this.next_run 		= next_run;
		this.last_run 		= last_run;
		this.period_miliseconds = period_miliseconds;
	}

	/**
	 * Also sets saveHistory and category; planMode stays null.
	 */
	public ScheduledTasksTable(String name, String description, Boolean is_active, String class_name, String method_name,
			 Date first_run, Date next_run, Date last_run, Long period_miliseconds, Boolean saveHistory, ScheduledTaskCategory category) {

			is_processing = false;
			this.name 			= name;
			this.description 	= description;
			this.is_active 		= is_active;
			this.class_name 	= class_name;
			this.method_name 	= method_name;
			this.first_run 		= first_run;
			this.next_run 		= next_run;
			this.last_run 		= last_run;
			this.period_miliseconds = period_miliseconds;
			this.saveHistory = saveHistory;
			this.category = category;
		}

	/**
	 * Delegates every shared field to the constructor above, then adds planMode. The PlanMode
	 * argument sits after the method name, while the delegated constructor has no such argument.
	 */
	public ScheduledTasksTable(String name, String description, Boolean is_active, String class_name, String method_name, PlanMode planMode,
			 Date first_run, Date next_run, Date last_run, Long period_miliseconds, Boolean saveHistory, ScheduledTaskCategory category) {
		this(name, description, is_active, class_name, method_name, first_run, next_run, last_run, period_miliseconds, saveHistory, category);
		this.planMode = planMode;
	}

	public Long getId() {

		return this.id;
	}

	public void setId(Long id) {

		this.id = id;
	}

	public String getName() {

		return this.name;
	}

	public void setName(String name) {

		this.name = name;
	}

	public String getDescription() {

		return this.description;
	}

	public void setDescription(String description) {

		this.description = description;
	}

	public Boolean getIs_active() {

		return this.is_active;
	}

	public void setIs_active(Boolean is_active) {

		this.is_active = is_active;
	}

	public String getClass_name() {

		return this.class_name;
	}

	public void setClass_name(String class_name) {

		this.class_name = class_name;
	}

	public String getMethod_name() {

		return this.method_name;
	}

	public void setMethod_name(String method_name) {

		this.method_name = method_name;
	}

	public Date getFirst_run() {

		return this.first_run;
	}

	public void setFirst_run(Date first_run) {

		this.first_run = first_run;
	}

	public Date getNext_run() {

		return this.next_run;
	}

	public void setNext_run(Date next_run) {

		this.next_run = next_run;
	}

	public Date getLast_run() {

		return this.last_run;
	}

	public void setLast_run(Date last_run) {

		this.last_run = last_run;
	}

	public Long getPeriod_miliseconds() {

		return period_miliseconds;
	}

	public void setPeriod_miliseconds(Long period_miliseconds) {

		this.period_miliseconds = period_miliseconds;
	}

	public ScheduledTaskCategory getCategory() {
		return category;
	}

	public void setCategory(ScheduledTaskCategory category) {
		this.category = category;
	}

	public List<ScheduledTasksParametersTable> getScheduled_tasks_parameters() {

		return this.scheduled_tasks_parameters;
	}

	/**
	 * Replaces the list itself, so a null argument makes getScheduled_tasks_parameters return
	 * null.
	 */
	public void setScheduled_tasks_parameters(List<ScheduledTasksParametersTable> scheduled_tasks_parameters) {

		this.scheduled_tasks_parameters = scheduled_tasks_parameters;
	}

	public Boolean getIs_processing() {

		return this.is_processing;
	}

	public void setIs_processing(Boolean is_processing) {

		this.is_processing = is_processing;
	}

	public Boolean getSaveHistory() {
		return saveHistory;
	}

	public void setSaveHistory(Boolean saveHistory) {
		this.saveHistory = saveHistory;
	}

	public List<ScheduledTaskHistory> getHistoryEntries() {
		return historyEntries;
	}

	public void setHistoryEntries(List<ScheduledTaskHistory> historyEntries) {
		this.historyEntries = historyEntries;
	}
}
