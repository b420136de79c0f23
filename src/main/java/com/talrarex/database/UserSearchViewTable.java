/*
 * A JPA entity for one saved search view in pm_usersearchviews, with getters and setters for each
 * column. There are two ways to create a new view: pass the access level as text, or pass a
 * ViewAccessLevel, whose lower-cased name the second constructor hands to the first. Neither
 * constructor sets the id or the four display options, so those stay null until the provider or
 * the setters fill them. The stored definition is a large object, so long texts such as SQL fit.
 */
package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * A saved search view of a user: its name and description, who may use it (accessLevelName, e.g.
 * "private"), what it searches (sourceName, e.g. "advanceSearch" or "SQLQuery"), the owner, the
 * stored definition (values, e.g. the SQL of a report view) and its display options ("true" or
 * "false" as text).
 */
@Entity
@Table(name = "pm_usersearchviews")
public class UserSearchViewTable {

	/**
	 * The identity strategy lets the database assign the id on insert, so it stays null until the
	 * row is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@Column(name = "viewname")
	private String viewName;
	/**
	 * The length of 4000 shapes the column only when the schema is generated from this mapping.
	 */
	@Column(name = "viewdescr", length = 4000)
	private String viewDescr;
	@Column(name = "accesslevelname")
	private String accessLevelName;
	@Column(name = "sourcename")
	private String sourceName;
	@Column(name = "username")
	private String userName;
	@Lob
	@Column(name = "viewvalues")
	private String values;
	/**
	 * This field and the three after it hold "true" or "false" as text; no constructor sets them,
	 * so a new view has null in all four until the setters run.
	 */
	@Column(name = "showformonresult")
	private String showFormOnResult;
	@Column(name = "acceptmanytasks")
	private String acceptManyTasks;
	@Column(name = "showsearchresultonresult")
	private String showSearchResultOnResult;
	@Column(name = "acceptfromallpages")
	private String acceptFromAllPages;

	public UserSearchViewTable() {
	}

	/**
	 * Keeps the access level as given, with no check against the known names.
	 */
	public UserSearchViewTable(String viewName, String viewDescr, String accessLevelName, String sourceName,
			String userName, String values) {
		this.viewName = viewName;
		this.viewDescr = viewDescr;
		this.accessLevelName = accessLevelName;
		this.sourceName = sourceName;
		this.userName = userName;
		this.values = values;
	}

	/** As above, the access level kept as the lower-case name the older code writes ("private", "public"). */
	public UserSearchViewTable(String viewName, String viewDescr, com.valdador.pwfl.view.ViewAccessLevel accessLevel,
			String sourceName, String userName, String values) {
		// Turns a constant named PUBLIC into "public"; a null access level throws
		// NullPointerException here, before any field is set.
		this(viewName, viewDescr, accessLevel.name().toLowerCase(), sourceName, userName, values);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	public String getViewDescr() {
		return viewDescr;
	}

	public void setViewDescr(String viewDescr) {
		this.viewDescr = viewDescr;
	}

	public String getAccessLevelName() {
		return accessLevelName;
	}

	public void setAccessLevelName(String accessLevelName) {
		this.accessLevelName = accessLevelName;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getValues() {
		return values;
	}

	public void setValues(String values) {
		this.values = values;
	}

	public String getShowFormOnResult() {
		return showFormOnResult;
	}

	public void setShowFormOnResult(String showFormOnResult) {
		this.showFormOnResult = showFormOnResult;
	}

	public String getAcceptManyTasks() {
		return acceptManyTasks;
	}

	public void setAcceptManyTasks(String acceptManyTasks) {
		this.acceptManyTasks = acceptManyTasks;
	}

	public String getShowSearchResultOnResult() {
		return showSearchResultOnResult;
	}

	public void setShowSearchResultOnResult(String showSearchResultOnResult) {
		this.showSearchResultOnResult = showSearchResultOnResult;
	}

	public String getAcceptFromAllPages() {
		return acceptFromAllPages;
	}

	public void setAcceptFromAllPages(String acceptFromAllPages) {
		this.acceptFromAllPages = acceptFromAllPages;
	}
}
