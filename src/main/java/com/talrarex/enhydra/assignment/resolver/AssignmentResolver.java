package com.talrarex.enhydra.assignment.resolver;

import com.talrarex.enhydra.assignment.AssignmentContext;
import com.valdador.pwfl.administration.user.User;

import java.util.List;

/**
 * One way of choosing the users of a new activity. The assignment manager asks its resolvers in
 * order; the first that answers other than null decides (an empty list included).
 */
public interface AssignmentResolver {

	/** The users to assign, or null when this resolver has nothing to say for the activity. */
	List<User> resolveAssignments(AssignmentContext context);
}
