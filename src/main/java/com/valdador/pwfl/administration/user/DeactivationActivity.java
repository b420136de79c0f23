package com.valdador.pwfl.administration.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One activity of a participant in a user deactivation: whether the deactivated user is assigned to
 * it, and the users and groups that take it over.
 */
public class DeactivationActivity {

	private final String name;
	private final String activityDefId;
	private final boolean assigned;
	private List<User> users = new ArrayList<>();
	private List<UserGroup> groups = new ArrayList<>();

	public DeactivationActivity(String name, String activityDefId, boolean assigned) {
		this.name = name;
		this.activityDefId = activityDefId;
		this.assigned = assigned;
	}

	/** The activity of the list with the same activity definition id as the given one; null when none. */
	public static DeactivationActivity find(DeactivationActivity activity, List<DeactivationActivity> activities) {
		return activities.stream()
				.filter(a -> Objects.equals(a.getActivityDefId(), activity.getActivityDefId()))
				.findFirst().orElse(null);
	}

	public String getName() { return name; }

	public String getActivityDefId() { return activityDefId; }

	public boolean isAssigned() { return assigned; }

	public List<User> getUsers() { return users; }

	public void setUsers(List<User> users) { this.users = users; }

	public void addUser(User user) { users.add(user); }

	public List<UserGroup> getGroups() { return groups; }

	public void setGroups(List<UserGroup> groups) { this.groups = groups; }

	public void addGroup(UserGroup group) { groups.add(group); }
}
