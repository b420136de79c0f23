/*
 * A JPA entity for one row of pm_report_variables that holds values and does no work of its own.
 * The provider builds loaded rows through the no-argument constructor, and new rows come from the
 * full constructor and are then persisted. The id stays null until the provider assigns it, and
 * every other column is text, the flags and the position included.
 */
package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One variable of a saved report (pm_report_variables): its name and shown name, sort type and
 * position, and the flags ("on"/"TRUE" or not) for showing it, grouping by it and its sum, average,
 * minimum, maximum and count. reportId is the id of the report (ReportsTable) as text.
 */
@Entity
@Table(name = "pm_report_variables")
public class ReportVariableTable {

	/**
	 * Neither constructor sets the id; with GenerationType.AUTO the provider picks the strategy
	 * and fills it in when the row is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	/**
	 * The link to the report is only a value with no association or cascade, so loading a variable
	 * does not load its report and nothing here follows a report's deletion. Because the column is
	 * text, a query for report 12 must match the string "12".
	 */
	@Column(name = "reportid")
	private String reportId;

	@Column(name = "name")
	private String name;

	@Column(name = "viewname")
	private String viewname;

	@Column(name = "sorttype")
	private String sortType;

	@Column(name = "position")
	private String position;

	@Column(name = "active")
	private String active;

	@Column(name = "grouped")
	private String grouped;

	/**
	 * The Java names sum, avg, min, max and count map to columns with an _fn suffix: HQL uses the
	 * field names, and native SQL uses the column names.
	 */
	@Column(name = "sum_fn")
	private String sum;

	@Column(name = "avg_fn")
	private String avg;

	@Column(name = "min_fn")
	private String min;

	@Column(name = "max_fn")
	private String max;

	@Column(name = "count_fn")
	private String count;

	/**
	 * JPA needs this constructor to create an instance for each loaded row.
	 */
	public ReportVariableTable() {
	}

	/**
	 * Sets every column except id, in column order; all twelve parameters are Strings, so swapped
	 * arguments still compile.
	 */
	public ReportVariableTable(String reportId, String name, String viewname, String sortType, String position, String active, String grouped, String sum, String avg, String min, String max, String count) {
		this.reportId = reportId;
		this.name = name;
		this.viewname = viewname;
		this.sortType = sortType;
		this.position = position;
		this.active = active;
		this.grouped = grouped;
		this.sum = sum;
		this.avg = avg;
		this.min = min;
		this.max = max;
		this.count = count;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getViewname() {
		return viewname;
	}

	public void setViewname(String viewname) {
		this.viewname = viewname;
	}

	public String getSortType() {
		return sortType;
	}

	public void setSortType(String sortType) {
		this.sortType = sortType;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public String getGrouped() {
		return grouped;
	}

	public void setGrouped(String grouped) {
		this.grouped = grouped;
	}

	public String getSum() {
		return sum;
	}

	public void setSum(String sum) {
		this.sum = sum;
	}

	public String getAvg() {
		return avg;
	}

	public void setAvg(String avg) {
		this.avg = avg;
	}

	public String getMin() {
		return min;
	}

	public void setMin(String min) {
		this.min = min;
	}

	public String getMax() {
		return max;
	}

	public void setMax(String max) {
		this.max = max;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}
}
