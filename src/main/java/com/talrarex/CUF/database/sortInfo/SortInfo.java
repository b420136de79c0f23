/*
 * A JPA entity in table cuf_sort_info that holds one saved sort setup. The activity, process,
 * table and user it belongs to are kept as plain strings. The mapping puts no unique constraint on
 * that combination. The class treats sortData as opaque text and never parses or checks it.
 */
package com.talrarex.CUF.database.sortInfo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * How one user sorted one table of a form: the sort settings (sortData, as the form script sends them) per activity, process, table and user.
 */
@Entity
@Table(name = "cuf_sort_info")
public class SortInfo implements Serializable {

	/**
	 * The version is fixed because the entity implements Serializable, and keeping it the same
	 * lets serialized instances stay readable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * AUTO lets the JPA provider choose the id generation strategy for the database in use.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(name = "activityid")
	private String activityId;

	@Column(name = "processid")
	private String processId;

	@Column(name = "tableid")
	private String tableId;

	@Column(name = "userid")
	private String userId;

	/**
	 * The column length caps the sort settings at 4000 characters, so longer settings do not fit.
	 */
	@Column(name = "sortdata", length = 4000)
	private String sortData;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSortData() {
		return sortData;
	}

	public void setSortData(String sortData) {
		this.sortData = sortData;
	}

}
