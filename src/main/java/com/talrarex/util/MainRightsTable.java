package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of the tree of system rights on the page that grants them: the right's level (e.g.
 * "System.Archive"), its depth in the tree ("level1".."level3", the row's style), the right it
 * gives, its name as shown (indented), the users and groups that hold it, and its description.
 */
@Getter
@Setter
public class MainRightsTable {
	private String level;
	private String levelClass;
	private String right;
	private String displayName;
	private String users;
	private String groups;
	private String description;

	public MainRightsTable(String level, String levelClass, String right, String displayName, String users,
			String groups, String description) {
		this.level = level;
		this.levelClass = levelClass;
		this.right = right;
		this.displayName = displayName;
		this.users = users;
		this.groups = groups;
		this.description = description;
	}
}
