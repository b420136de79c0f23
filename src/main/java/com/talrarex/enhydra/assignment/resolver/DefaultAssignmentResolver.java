package com.talrarex.enhydra.assignment.resolver;

import com.talrarex.enhydra.assignment.AssignmentContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Assigns the activity to the users of its performer role (the users holding a position of the
 * role); null when the performer is no role of the structure.
 */
public class DefaultAssignmentResolver implements AssignmentResolver {

	@Override
	public List<User> resolveAssignments(AssignmentContext context) {
		if (context.getRole() == null || context.getRole().getId() == null) {
			return null;
		}
		return new ArrayList<User>(FinderFactory.getUserFinder().findByRoleId(context.getRole().getId()));
	}

	@Override
	public String toString() {
		return "DefaultAssignmentResolver";
	}
}
