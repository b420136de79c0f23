package com.valdador.pwfl.workflow.assignment;

import java.util.Set;

/**
 * A hook that the program's extensions implement to act when an activity is transferred to other
 * users (invoked through the hook registry after the old assignment has been removed).
 */
public interface AssignmentHook {

	/**
	 * The activity activityId of process processId now belongs to the given users: the new
	 * assignees and their substitutes, the users to notify by e-mail.
	 */
	void assignmentTransferred(String processId, String activityId, Set<String> emailNotificationsRecipients);
}
