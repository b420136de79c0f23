package com.valdador.pwfl.workflow.activity.transfer.replacement.domain;

/**
 * Which information of the user that takes over a process is written into a replaced variable.
 * The names are what the variable assignment form sends (VariableAssignmentForm.informationType);
 * their labels are the messages "changeuser.replacement.type." + the lowercased name.
 */
public enum UserInfoType {
	USERNAME, FULLNAME, EMAIL
}
