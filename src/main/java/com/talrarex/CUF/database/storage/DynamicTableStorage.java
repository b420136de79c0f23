/*
 * A JPA entity in table cuf_dynamic_table_storage that spreads one saved table over many rows, one
 * row per cell. Rows with the same storageName, username and tabTitle make up one storage.
 * rowNumber and columnId place each cell, and columnName repeats the column header on every cell
 * of that column. The class only holds values and checks none of them.
 */
package com.talrarex.CUF.database.storage;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One cell of a stored dynamic table: the storage (storageName) a user saved for a table (tabTitle), its row number, column id, column header and value; defaultStorage is "true" for the user's default storage of that table.
 */
@Entity
@Table(name = "cuf_dynamic_table_storage")
public class DynamicTableStorage implements Serializable {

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

	@Column(name = "storagename")
	private String storageName;

	@Column(name = "username")
	private String username;

	@Column(name = "tabtitle")
	private String tabTitle;

	/**
	 * rowNumber is a primitive int, so a cell whose row number was never set is persisted as 0,
	 * not null.
	 */
	@Column(name = "rownumber")
	private int rowNumber;

	/**
	 * columnId places the cell in a column, while columnName holds the header text shown for that
	 * column.
	 */
	@Column(name = "columnid")
	private String columnId;

	@Column(name = "columnname")
	private String columnName;

	/**
	 * Cell values longer than 4000 characters do not fit the column.
	 */
	@Column(name = "cellvalue", length = 4000)
	private String cellValue;

	/**
	 * This field holds "true" for the user's default storage of the table. Because it is text, it
	 * can also hold other values, and this class does not check them.
	 */
	@Column(name = "defaultstorage")
	private String defaultStorage;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getStorageName() {
		return storageName;
	}

	public void setStorageName(String storageName) {
		this.storageName = storageName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getTabTitle() {
		return tabTitle;
	}

	public void setTabTitle(String tabTitle) {
		this.tabTitle = tabTitle;
	}

	public int getRowNumber() {
		return rowNumber;
	}

	public void setRowNumber(int rowNumber) {
		this.rowNumber = rowNumber;
	}

	public String getColumnId() {
		return columnId;
	}

	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getCellValue() {
		return cellValue;
	}

	public void setCellValue(String cellValue) {
		this.cellValue = cellValue;
	}

	public String getDefaultStorage() {
		return defaultStorage;
	}

	public void setDefaultStorage(String defaultStorage) {
		this.defaultStorage = defaultStorage;
	}

}
