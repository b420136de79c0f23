package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of a user list (user administration, user choosers, substitutes): login, names, e-mail,
 * number, groups and positions as shown, whether the account is active, and a value the list's
 * page needs (the group or target field it was listed for).
 */
@Getter
@Setter
public class UserInfo {
	private String m_sUserName;
	private String m_sUserFirstName;
	private String m_sUserLastName;
	private String m_sUserEmail;
	private String m_sUserNumber;
	private String m_sUserGroups;
	private String m_sUserPosition;
	private String m_sSpecialValue;
	private boolean active = true;
}
