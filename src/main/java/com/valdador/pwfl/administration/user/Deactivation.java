/*
 * Carries the settings for one user's deactivation: the user, who receives each kind of work,
 * flags for skipping or running the work, extra transfers, and a tree of processes, participants
 * and activities. create looks the user up through the user service and rejects unknown names. Its
 * one-argument form first builds the tree from every process type the ProcessService returns, and
 * marks each activity the user holds an assignment for. getDefaultUsers picks the fallback
 * receivers in a fixed order.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.assignment.AssignmentService;
import com.valdador.pwfl.workflow.assignment.WfParticipant;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What happens to a user's work when the user is deactivated: who takes over the substitutions,
 * notifications, reports, views, favourite sets and other activities, and, per process,
 * participant and activity, to whom the user's assignments go.
 */
public class Deactivation {

	private User user;
	private User substitutionUser;
	private User notificationUser;
	private User reportUser;
	private User viewUser;
	private User otherAcitivitiesUser;
	private User favouriteSetsUser;
	/**
	 * These flags are Boolean objects, so each can be null as well as true or false.
	 */
	private Boolean skipSubstitutions;
	private Boolean skipNotifications;
	private Boolean performConcurrently;
	private Boolean runInBackground;
	private Map<String, User> extraTransfers;
	private List<DeactivationProcess> processes;
	/**
	 * Receivers set with setUsers; when the list is non-empty, getDefaultUsers returns it before
	 * any other choice.
	 */
	private List<User> users;

	/**
	 * The deactivation of the user with the default tree: every process type, its participants,
	 * and their activities, each marked assigned when the user holds an assignment for it.
	 */
	public static Deactivation create(String userName) {
		// The default tree is built before the user is checked, so an unknown name still queries
		// every process type before it fails.
		return create(userName, buildDefaultProcesses(userName));
	}

	/** The deactivation of the user with the given tree. */
	public static Deactivation create(String userName, List<DeactivationProcess> processes) {
		// A null from the user service ends in an IllegalArgumentException that names the user.
		User user = ServiceFactory.getUserService().getUser(userName);
		if (user == null) {
			throw new IllegalArgumentException("User '" + userName + "' doesn't exist.");
		}
		// Only user and processes are set here; every receiver and flag stays null until its
		// setter runs.
		Deactivation d = new Deactivation();
		d.user = user;
		d.processes = processes;
		return d;
	}

	private static List<DeactivationProcess> buildDefaultProcesses(String userName) {
		// Both services come from the Spring context, so this needs a started context.
		ProcessService processService = SpringContext.getBean(ProcessService.class);
		AssignmentService assignmentService = SpringContext.getBean(AssignmentService.class);
		List<DeactivationProcess> result = new ArrayList<>();
		// Builds one DeactivationProcess for each process type returned, in that order.
		for (ProcessType pt : processService.getAllProcessTypes(true)) {
			String processDefId = pt.getProcessDefId();
			// Maps a participant id to that participant's activities; each participant is looked
			// up in this map below.
			Map<String, List<ActivityType>> activitiesByRole = processService.getRoleActivityMap(processDefId);
			List<DeactivationParticipant> participants = new ArrayList<>();
			for (WfParticipant part : processService.getParticipantsFromProcess(processDefId)) {
				List<DeactivationActivity> activities = new ArrayList<>();
				// A participant with no entry in the map still gets a node, with an empty activity
				// list.
				List<ActivityType> acts = activitiesByRole.get(part.getId());
				if (acts != null) {
					for (ActivityType at : acts) {
						// Runs one assignment query per activity, and the activity is marked
						// assigned when at least one assignment comes back. For example, 3
						// processes with 10 activities each make 30 queries.
						boolean assigned = !assignmentService.getAssignments(processDefId, at.getActivityDefId(), userName).isEmpty();
						activities.add(new DeactivationActivity(at.getName(), at.getActivityDefId(), assigned));
					}
				}
				participants.add(new DeactivationParticipant(part.getId(), part.getName(), activities));
			}
			result.add(new DeactivationProcess(pt.getName(), processDefId, pt.getDescription(), pt.getPackageId(), participants));
		}
		return result;
	}

	/**
	 * Who gets an activity the user is not assigned to and no one was named for: the users set
	 * with {@link #setUsers(List)}, else the user taking over other activities, else the
	 * substitute; empty when none is set.
	 */
	public List<User> getDefaultUsers() {
		// An empty list counts as unset and falls through. For example, users empty,
		// otherAcitivitiesUser null and substitutionUser X give [X].
		if (users != null && !users.isEmpty()) {
			return users;
		}
		if (otherAcitivitiesUser != null) {
			return Collections.singletonList(otherAcitivitiesUser);
		}
		if (substitutionUser != null) {
			return Collections.singletonList(substitutionUser);
		}
		// The lists made here cannot be modified, while the users list is returned as it is, not
		// copied.
		return Collections.emptyList();
	}

	public User getUser() { return user; }
	public void setUser(User user) { this.user = user; }
	public User getSubstitutionUser() { return substitutionUser; }
	public void setSubstitutionUser(User substitutionUser) { this.substitutionUser = substitutionUser; }
	public User getNotificationUser() { return notificationUser; }
	public void setNotificationUser(User notificationUser) { this.notificationUser = notificationUser; }
	public User getReportUser() { return reportUser; }
	public void setReportUser(User reportUser) { this.reportUser = reportUser; }
	public User getViewUser() { return viewUser; }
	public void setViewUser(User viewUser) { this.viewUser = viewUser; }
	public User getOtherAcitivitiesUser() { return otherAcitivitiesUser; }
	public void setOtherAcitivitiesUser(User otherAcitivitiesUser) { this.otherAcitivitiesUser = otherAcitivitiesUser; }
	public User getFavouriteSetsUser() { return favouriteSetsUser; }
	public void setFavouriteSetsUser(User favouriteSetsUser) { this.favouriteSetsUser = favouriteSetsUser; }
	public Boolean getSkipSubstitutions() { return skipSubstitutions; }
	public void setSkipSubstitutions(Boolean skipSubstitutions) { this.skipSubstitutions = skipSubstitutions; }
	public Boolean getSkipNotifications() { return skipNotifications; }
	public void setSkipNotifications(Boolean skipNotifications) { this.skipNotifications = skipNotifications; }
	public Boolean getPerformConcurrently() { return performConcurrently; }
	public void setPerformConcurrently(Boolean performConcurrently) { this.performConcurrently = performConcurrently; }
	public Boolean getRunInBackground() { return runInBackground; }
	public void setRunInBackground(Boolean runInBackground) { this.runInBackground = runInBackground; }
	public Map<String, User> getExtraTransfers() { return extraTransfers; }
	public void setExtraTransfers(Map<String, User> extraTransfers) { this.extraTransfers = extraTransfers; }
	public List<DeactivationProcess> getProcesses() { return processes; }
	public void setProcesses(List<DeactivationProcess> processes) { this.processes = processes; }
	public List<User> getUsers() { return users; }
	public void setUsers(List<User> users) { this.users = users; }
}
