/*
 * Holds a process type's id, a name and an sProcessIndecesTable string. The getters and setters
 * are plain, and their bean property names keep the field names' leading S.
 */
package com.talrarex.database;

public class ProcessTypesTable {
	private Long id;
	private String sProcessTypeName;
	private String sProcessIndecesTable;
	
	public Long getId() 
	{
		return id;
	}
	
	public void setId(Long id) 
	{
		this.id = id;
	}
	public String getSProcessIndecesTable() {
		return sProcessIndecesTable;
	}
	public void setSProcessIndecesTable(String processIndecesTable) {
		sProcessIndecesTable = processIndecesTable;
	}
	public String getSProcessTypeName() {
		return sProcessTypeName;
	}
	public void setSProcessTypeName(String processTypeName) {
		sProcessTypeName = processTypeName;
	}
	
	
}
