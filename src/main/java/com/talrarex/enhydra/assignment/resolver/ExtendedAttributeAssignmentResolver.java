package com.talrarex.enhydra.assignment.resolver;

import com.talrarex.enhydra.assignment.AssignmentContext;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;

/**
 * Assigns the activity to the users that its extended attribute {@value #ATTRIBUTE} names: a list
 * separated by ";" or ",", each entry a user name or the id of a process variable whose value
 * holds user names in the same way. Names that are no user are left out. Null when the activity
 * has no such attribute, so that the next resolver decides.
 */
public class ExtendedAttributeAssignmentResolver implements AssignmentResolver {

	public static final String ATTRIBUTE = "ASSIGNMENT";

	private static final String SEPARATORS = ";,";

	@Override
	public List<User> resolveAssignments(AssignmentContext context) {
		String value;
		Map<?, ?> variables;
		try {
			Activity activity = SharkFunctions.getActivityDefinition(context.getTransaction(), context.getProcessId(),
					context.getActivityId());
			ExtendedAttribute ea = activity.getExtendedAttributes().getFirstExtendedAttributeForName(ATTRIBUTE);
			if (ea == null || StringUtils.isBlank(ea.getVValue())) {
				return null;
			}
			value = ea.getVValue();
			variables = SharkFunctions.getWfProcess(context.getTransaction(), context.getProcessId())
					.process_context(context.getTransaction());
		} catch (BaseException e) {
			throw new IllegalStateException("Cannot read the activity " + context.getActivityId(), e);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the process " + context.getProcessId(), e);
		}
		UserService userService = ServiceFactory.getUserService();
		List<User> users = new ArrayList<User>();
		for (String entry : StringUtils.split(value, SEPARATORS)) {
			entry = entry.trim();
			Object variable = variables != null ? variables.get(entry) : null;
			String[] names = variable != null ? StringUtils.split(String.valueOf(variable), SEPARATORS) : new String[] { entry };
			for (String name : names) {
				User user = StringUtils.isBlank(name) ? null : userService.getUser(name.trim());
				if (user != null && !users.contains(user)) {
					users.add(user);
				}
			}
		}
		return users;
	}

	@Override
	public String toString() {
		return "ExtendedAttributeAssignmentResolver(" + ATTRIBUTE + ")";
	}
}
