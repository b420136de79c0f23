/*
 * Holds one permission record: a group flag, a resource id, a level string, a type byte and a
 * database id. RightsManager builds these both to save and as query-by-example probes, where a
 * null field places no constraint, while RightsManagerJdbc fills them from result rows.
 */
package com.talrarex.database.authorization;

public class Right {
	private Boolean group;
	private Long id;
	private String level;
	private String resourceId;
	private Byte type;
	
	
	public Right() {}
	
	public Right(Boolean group, String level,
			String resourceId, Byte type) 
	{
		this.group = group;
		this.level = level;
		this.resourceId = resourceId;
		this.type = type;
	}
	public Boolean getGroup() {
		return group;
	}
	public Long getId() {
		return id;
	}
	public String getLevel() {
		return level;
	}
	public String getResourceId() {
		return resourceId;
	}
	public Byte getType() {
		return type;
	}
	public void setGroup(Boolean group) {
		this.group = group;
	}
	public void setLevel(String level) {
		this.level = level;
	}
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
	public void setType(Byte type) {
		this.type = type;
	}
	/**
	 * Protected, so only this package (RightsManagerJdbc copies the row id here) and subclasses
	 * can set it.
	 */
	protected void setId(Long id) {
		this.id = id;
	}
	
}
