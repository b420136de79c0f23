/*
 * Hibernate maps each instance to one row of vt_tables and loads its Column rows together with it,
 * sorted by position and then by id.
 */
package com.talrarex.database.virtualtables;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

/** A virtual table (vt_tables, sql/50-virtualtables.sql): its id, name, the count of its rows and its columns in order. */
@Entity
@javax.persistence.Table(name = "vt_tables")
public class Table {

	@Id
	@javax.persistence.Column(name = "id", length = 100)
	private String id;

	@javax.persistence.Column(name = "name", length = 254)
	private String name;

	/**
	 * This is a stored count, not computed from the data. Nothing in this class recounts it, so
	 * setRows is the only way to change it.
	 */
	@javax.persistence.Column(name = "row_count", nullable = false)
	private int rows;

	/**
	 * With eager fetching the columns come with every load, so they can still be read after the
	 * session closes. The list is the inverse side, and the link itself is stored in Column's
	 * table_id.
	 */
	@OneToMany(mappedBy = "table", fetch = FetchType.EAGER)
	@OrderBy("position, id")
	private List<Column> columns = new ArrayList<Column>();

	public Table() {
	}

	public Table(String id, String name, int rows) {
		this.id = id;
		this.name = name;
		this.rows = rows;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public List<Column> getColumns() {
		return columns;
	}
}
