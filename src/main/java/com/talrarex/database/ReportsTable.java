package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A saved report (pm_reports): the search view (UserSearchViewTable) whose data it shows, its name
 * and description, its access level ("private" or "public") and owner, and the flags ("on" or
 * empty) for showing the filter form with the result and for letting the user filter the result.
 * Its variables are ReportVariableTable rows whose reportId is this id.
 */
@Entity
@Table(name = "pm_reports")
public class ReportsTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "viewid")
	private Long viewId;

	@Column(name = "reportname")
	private String reportName;

	@Column(name = "reportdescr", length = 4000)
	private String reportDescr;

	@Column(name = "accesslevel")
	private String accessLevelName;

	@Column(name = "username")
	private String userName;

	@Column(name = "showformonresult")
	private String showFormOnResult;

	@Column(name = "canfilterresult")
	private String canFilterResult;

	public ReportsTable() {
	}

	public ReportsTable(Long viewId, String reportName, String reportDescr, String accessLevelName, String userName,
			String showFormOnResult, String canFilterResult) {
		this.viewId = viewId;
		this.reportName = reportName;
		this.reportDescr = reportDescr;
		this.accessLevelName = accessLevelName;
		this.userName = userName;
		this.showFormOnResult = showFormOnResult;
		this.canFilterResult = canFilterResult;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getViewId() {
		return viewId;
	}

	public void setViewId(Long viewId) {
		this.viewId = viewId;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getReportDescr() {
		return reportDescr;
	}

	public void setReportDescr(String reportDescr) {
		this.reportDescr = reportDescr;
	}

	public String getAccessLevelName() {
		return accessLevelName;
	}

	public void setAccessLevelName(String accessLevelName) {
		this.accessLevelName = accessLevelName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getShowFormOnResult() {
		return showFormOnResult;
	}

	public void setShowFormOnResult(String showFormOnResult) {
		this.showFormOnResult = showFormOnResult;
	}

	public String getCanFilterResult() {
		return canFilterResult;
	}

	public void setCanFilterResult(String canFilterResult) {
		this.canFilterResult = canFilterResult;
	}
}
