package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One variable (column or filter) of a user's advanced search view: the view it belongs to, the
 * variable name, the filter values (value, and value2 as the upper bound of a range), the sort
 * type, the column position, whether it is shown (active), whether the filter ignores case
 * (uppercase) and whether it shows a filter field. Names starting with "extra-" are the view's
 * extra columns.
 */
@Entity
@Table(name = "pm_advancesearchvariables")
public class AdvanceSearchVariableTable {

	public static final String EXTRA_PREFIX = "extra-";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@Column(name = "viewid")
	private String viewid;
	@Column(name = "name", length = 1000)
	private String name;
	@Column(name = "value", length = 4000)
	private String value;
	@Column(name = "value2", length = 4000)
	private String value2;
	@Column(name = "sorttype")
	private String sortType;
	@Column(name = "position")
	private String position;
	@Column(name = "active")
	private String active;
	@Column(name = "uppercase")
	private String uppercase;
	@Column(name = "showfilter")
	private String showFilter;

	public AdvanceSearchVariableTable() {
	}

	public AdvanceSearchVariableTable(String viewid, String name, String value, String value2, String sortType,
			String position, String active, String uppercase) {
		this.viewid = viewid;
		this.name = name;
		this.value = value;
		this.value2 = value2;
		this.sortType = sortType;
		this.position = position;
		this.active = active;
		this.uppercase = uppercase;
	}

	/** Whether this is one of the view's extra columns (name starts with "extra-"). */
	public boolean isExtra() {
		return name != null && name.startsWith(EXTRA_PREFIX);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getViewid() {
		return viewid;
	}

	public void setViewid(String viewid) {
		this.viewid = viewid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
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

	public String getUppercase() {
		return uppercase;
	}

	public void setUppercase(String uppercase) {
		this.uppercase = uppercase;
	}

	public String getShowFilter() {
		return showFilter;
	}

	public void setShowFilter(String showFilter) {
		this.showFilter = showFilter;
	}
}
