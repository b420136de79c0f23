/*
 * Hibernate maps each instance to one row of pm_operation_panel_parameters. The operation_panel
 * foreign key ties the row to its OperationPanelTable, and that panel's mappedBy list reads such
 * rows back, sorted by position.
 */
package com.talrarex.database.operationPanel;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One element of an operation panel: its name, type (e.g. "myview") and parameters (e.g. the view
 * id), whether its count is shown, and its position on the panel.
 */
@Entity
@Table(name = "pm_operation_panel_parameters")
public class OperationPanelParametersTable {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	/**
	 * This side owns the link, because the operation_panel column is written from this field. An
	 * element therefore needs its panel set here before it is saved; adding it only to the panel's
	 * list stores no link.
	 */
	@ManyToOne
	@JoinColumn(name = "operation_panel")
	private OperationPanelTable operation_panel;

	@Column(name = "name")
	private String name;

	@Column(name = "type")
	private String type;

	/**
	 * This is free text of up to 4000 characters. How it is read depends on type, and nothing in
	 * this class parses it.
	 */
	@Column(name = "params", length = 4000)
	private String params;

	@Column(name = "is_count")
	private Boolean is_count;

	@Column(name = "position")
	private Long position;

	public OperationPanelParametersTable() {
	}

	/**
	 * The id is left null so that the AUTO generator assigns it when the element is saved.
	 */
	public OperationPanelParametersTable(OperationPanelTable operation_panel, String name, String type, String params,
			Boolean is_count, Long position) {
		this.operation_panel = operation_panel;
		this.name = name;
		this.type = type;
		this.params = params;
		this.is_count = is_count;
		this.position = position;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public OperationPanelTable getOperation_panel() {
		return operation_panel;
	}

	public void setOperation_panel(OperationPanelTable operation_panel) {
		this.operation_panel = operation_panel;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public Boolean getIs_count() {
		return is_count;
	}

	public void setIs_count(Boolean is_count) {
		this.is_count = is_count;
	}

	public Long getPosition() {
		return position;
	}

	public void setPosition(Long position) {
		this.position = position;
	}
}
