package com.talrarex.CUF.database.queryDataChooser;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A named SQL query that a query data chooser runs: the query and its count query, its parameter
 * list, and, when it runs on an outside database (externalDB "true"), the name of that
 * database's configuration and the class that opens the connection to it.
 */
@Entity
@Table(name = "pm_querydatachooser")
public class QueryDataChooser {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@Column(name = "name")
	private String name;
	@org.hibernate.annotations.Type(type = "text") // compared with = by the stores' lookups: a bound LOB would not compare with text
	@Column(name = "query")
	private String query;
	@Column(name = "parameters", length = 4000)
	private String parameters;
	@org.hibernate.annotations.Type(type = "text") // compared with = by the stores' lookups: a bound LOB would not compare with text
	@Column(name = "countquery")
	private String countQuery;
	@Column(name = "externaldb")
	private String externalDB;
	@Column(name = "externaldbconfname")
	private String externalDBConfName;
	@Column(name = "fullclassname")
	private String fullClassName;

	public QueryDataChooser() {
	}

	/** Whether the query runs on an outside database rather than the program's own. */
	public boolean isOnExternalDB() {
		return "true".equalsIgnoreCase(externalDB);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	public String getCountQuery() {
		return countQuery;
	}

	public void setCountQuery(String countQuery) {
		this.countQuery = countQuery;
	}

	public String getExternalDB() {
		return externalDB;
	}

	public void setExternalDB(String externalDB) {
		this.externalDB = externalDB;
	}

	public String getExternalDBConfName() {
		return externalDBConfName;
	}

	public void setExternalDBConfName(String externalDBConfName) {
		this.externalDBConfName = externalDBConfName;
	}

	public String getFullClassName() {
		return fullClassName;
	}

	public void setFullClassName(String fullClassName) {
		this.fullClassName = fullClassName;
	}
}
