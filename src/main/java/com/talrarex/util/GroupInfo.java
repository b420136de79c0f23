package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of a group list: group name, description and subgroups as shown, and a value the list's
 * page needs (the user it was listed for).
 */
@Getter
@Setter
public class GroupInfo {
	private String m_sGroupName;
	private String m_sGroupDescription;
	private String m_sSubGroups;
	private String m_sSpecialValue;
}
