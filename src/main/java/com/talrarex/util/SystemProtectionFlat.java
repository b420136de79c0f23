package com.talrarex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The system rights of one user or group in one row: its name, whether it is a group, and the
 * names (as shown) of the rights it holds, in the order they were added.
 */
public class SystemProtectionFlat {

	private final String userName;
	private final boolean group;
	private final List<String> rightNames = new ArrayList<String>();

	public SystemProtectionFlat(String userName, boolean group) {
		this.userName = userName;
		this.group = group;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isGroup() {
		return group;
	}

	/** "true" or "false", as the older pages read it. */
	public String getIsGroup() {
		return String.valueOf(group);
	}

	public List<String> getRightNames() {
		return rightNames;
	}

	/** The right names joined with ", ". */
	public String getRights() {
		return String.join(", ", rightNames);
	}

	public void addRight(String rightName) {
		if (!rightNames.contains(rightName)) {
			rightNames.add(rightName);
		}
	}
}
