package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A share of a report (ReportsTable) with a user or a group: the report, the user or group name
 * (shareUserId) and whether that name is a group ("true"/"false").
 */
@Entity
@Table(name = "pm_reports_protection")
public class ReportsProtectionTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@Column(name = "reportid")
	private Long reportId;
	@Column(name = "shareuserid")
	private String shareUserId;
	@Column(name = "isgroup")
	private String isGroup;

	public ReportsProtectionTable() {
	}

	public ReportsProtectionTable(Long reportId, String shareUserId, String isGroup) {
		this.reportId = reportId;
		this.shareUserId = shareUserId;
		this.isGroup = isGroup;
	}

	public Long getId() {
		return id;
	}

	public Long getReportId() {
		return reportId;
	}

	public String getShareUserId() {
		return shareUserId;
	}

	public String getIsGroup() {
		return isGroup;
	}
}
