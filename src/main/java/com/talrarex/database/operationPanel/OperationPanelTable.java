/*
 * Hibernate maps each panel to one row of pm_operation_panel. Its elements are loaded through the
 * inverse operation_panel_parameters collection, which Hibernate fills from the elements' own
 * foreign keys.
 */
package com.talrarex.database.operationPanel;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * A user's operation panel: a named set of elements (views, counters) shown on the user's start
 * page; its elements are the OperationPanelParametersTable rows, in their position order.
 */
@Entity
@Table(name = "pm_operation_panel")
public class OperationPanelTable {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(name = "name")
	private String name;

	@Column(name = "description", length = 4000)
	private String description;

	@Column(name = "userid")
	private String userId;

	/**
	 * This is the inverse side, so the list is only read from the elements' operation_panel
	 * column. No cascade is declared, so saving or deleting a panel neither saves nor deletes its
	 * elements.
	 */
	@OneToMany(mappedBy = "operation_panel")
	@OrderBy("position")
	private List<OperationPanelParametersTable> operation_panel_parameters = new ArrayList<OperationPanelParametersTable>();

	/**
	 * Hibernate needs this constructor. The element list starts as the empty list set on the
	 * field.
	 */
	public OperationPanelTable() {
	}

	/**
	 * The id stays null until the panel is saved.
	 */
	public OperationPanelTable(String name, String description, String userId) {
		this.name = name;
		this.description = description;
		this.userId = userId;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public List<OperationPanelParametersTable> getOperation_panel_parameters() {
		return operation_panel_parameters;
	}

	/**
	 * Replacing the list changes only this object in memory. The stored links stay on the
	 * elements' rows.
	 */
	public void setOperation_panel_parameters(List<OperationPanelParametersTable> operation_panel_parameters) {
		this.operation_panel_parameters = operation_panel_parameters;
	}
}
