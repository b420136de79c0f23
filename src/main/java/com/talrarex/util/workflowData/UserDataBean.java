package com.talrarex.util.workflowData;

import lombok.Getter;
import lombok.Setter;

/**
 * A user as the form's user lists show it: login, first and last name.
 */
@Getter
@Setter
public class UserDataBean {
	private String sUserName;
	private String sUserFirstName;
	private String sUserLastName;
}
