/*
 * Spring MVC controller under /userdeactivation whose JSON endpoints deactivate and reactivate
 * users, describe a user's work per process, and redirect or transfer that work to other users or
 * groups. Clients exchange a tree of ProcessTypeDto > ParticipantDto (a role) > ActivityTypeDto,
 * each activity carrying assignment names and a group flag. Reads build the tree from
 * ProcessService and AssignmentService, then merge the user's stored ActivityRedirection entries
 * into it. Writes walk the same tree to call UserService, AssignmentService and
 * ActivityRedirectionService. Both write endpoints leave audit text in the request attributes
 * "auditExtraParam" and "auditSuccess" for other request handling to read.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.user.Deactivation;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;
import com.valdador.pwfl.web.dto.userdeactivation.ActivityTypeDto;
import com.valdador.pwfl.web.dto.userdeactivation.DeactivationDto;
import com.valdador.pwfl.web.dto.userdeactivation.ParticipantDto;
import com.valdador.pwfl.web.dto.userdeactivation.ProcessTypeDto;
import com.valdador.pwfl.web.util.JsonMessage;
import com.valdador.pwfl.workflow.activity.ActivityRedirection;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.assignment.AssignmentService;
import com.valdador.pwfl.workflow.assignment.WfParticipant;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * User deactivation controller.
 */
@Controller
@RequestMapping("/userdeactivation")
public class UserDeactivationController {

	@Autowired
	private ProcessService processService;

	@Autowired
	private ActivityRedirectionService activityRedirectonService;

	@Autowired
	private AssignmentService assignmentService;

	@Autowired
	private ActivityService activityService;

	@Autowired
	private UserService userService;

	@Autowired
	private UserFinder userFinder;

	@Autowired
	private UserGroupFinder userGroupFinder;

	@Autowired
	private RoleFinder roleFinder;

	private static Logger log = Logger.getLogger(UserDeactivationController.class);

	/**
	 * Runs in one Spring transaction, so the conversion and the deactivation commit or roll back
	 * together.
	 */
	@ResponseBody
	@RequestMapping(value = "deactivate", method = RequestMethod.POST)
	@Transactional
	public JsonMessage deactive(HttpServletRequest request, @RequestBody DeactivationDto deactivation) {
		Deactivation d = DeactivationDto.convertToDeactivation(deactivation);
		userService.deactivateUser(d);

		// The audit attributes are set only after deactivateUser returns; if it throws, neither
		// attribute is set.
		String auditExtraParams = prepareUserDeactivationAuditExtraParams(deactivation);
		request.setAttribute("auditExtraParam", auditExtraParams);
		request.setAttribute("auditSuccess", true);

		return new JsonMessage();
	}

	/**
	 * Concatenates addParam pairs in a fixed order, with the flattened process assignments last,
	 * so the result is one string of name=value@AUDIT_PARAM@ segments.
	 */
	private String prepareUserDeactivationAuditExtraParams(DeactivationDto deactivation) {
		StringBuilder message = new StringBuilder();

		message.append(addParam("deactivatedUsername", deactivation.getUserName()));
		message.append(addParam("delegationUser", deactivation.getDelegationUser()));
		message.append(addParam("notificationUser", deactivation.getNotificationUser()));
		message.append(addParam("reportUser", deactivation.getReportUser()));
		message.append(addParam("viewUser", deactivation.getViewUser()));

		// A null process list yields an empty processAssignment value rather than an error.
		List<ProcessTypeDto> processes = deactivation.getProcesses();
		message.append(addParam("processAssignment", prepareProcessAssignmentField(processes)));

		return message.toString();
	}

	/**
	 * Flattens the tree into one line per assignment; for process "P", participant "R", activity
	 * "A" and assignments ["u1","u2"] the result is "P > R > A > u1</br></br>P > R > A >
	 * u2</br></br>".
	 */
	private String prepareProcessAssignmentField(List<ProcessTypeDto> processList) {
		StringBuilder builder = new StringBuilder();
		if (processList == null) {
			return builder.toString();
		}

		for (ProcessTypeDto processType : processList) {
			String processName = processType.getName();
			// Only the top-level list is null-checked; every process, participant and activity
			// here must carry non-null child and assignment lists.
			for (ParticipantDto participant : processType.getChildren()) {
				String participantName = participant.getName();
				for (ActivityTypeDto activityType : participant.getChildren()) {
					String activityName = activityType.getName();
					for (String assignment : activityType.getAssignments()) {
						builder.append(processName).append(" > ");
						builder.append(participantName).append(" > ");
						builder.append(activityName).append(" > ");
						builder.append(assignment).append("</br></br>");
					}
				}
			}
		}

		return builder.toString();
	}

	/**
	 * Because StringBuilder appends a null object as "null", addParam("viewUser", null) returns
	 * "viewUser=null@AUDIT_PARAM@".
	 */
	private String addParam(String param, Object object) {
		StringBuilder builder = new StringBuilder();

		builder.append(param).append("=").append(object).append("@AUDIT_PARAM@");

		return builder.toString();
	}

	/**
	 * Change activity redirections.
	 */
	@ResponseBody
	@RequestMapping(value = "change", method = RequestMethod.POST)
	public JsonMessage change(HttpServletRequest request, @RequestBody DeactivationDto deactivation) {
		// Existing assignments are transferred first, then the redirection rules are rebuilt from
		// the same tree; both steps skip silently when the process list is null.
		transferActivities(deactivation);
		updateActivityRedirections(deactivation);

		String auditExtraParams = prepareEditDeactivatedUserAuditExtraParams(deactivation);
		request.setAttribute("auditExtraParam", auditExtraParams);
		request.setAttribute("auditSuccess", true);

		return new JsonMessage();
	}

	/**
	 * Unlike the deactivation audit, this records only the user name and the process assignments.
	 */
	private String prepareEditDeactivatedUserAuditExtraParams(DeactivationDto deactivation) {
		StringBuilder builder = new StringBuilder();
		builder.append(addParam("deactivatedUsername", deactivation.getUserName()));
		builder.append(addParam("processAssignment", prepareProcessAssignmentField(deactivation.getProcesses())));

		return builder.toString();
	}

	/**
	 * @deprecated Use {@link #getProcesses(String)} instead.
	 */
	@Deprecated
	@ResponseBody
	@RequestMapping(value = "deactivate", method = RequestMethod.GET)
	public List<ProcessTypeDto> getDeactivations(@RequestParam String userName) {
		// Delegates unchanged, so both GET paths return the same tree.
		return getProcesses(userName);
	}

	/**
	 * Return processes, activities and assignees for given user.
	 */
	@ResponseBody
	@RequestMapping(value = "deactivate/processes", method = RequestMethod.GET)
	public List<ProcessTypeDto> getProcesses(@RequestParam String userName) {
		// Stored redirections for the user are merged into the full process tree rather than
		// returned as a flat list.
		List<ActivityRedirection> list = activityRedirectonService.getRedirections(userName);
		return buildDto(userName, list);
	}

	/**
	 * Starts from the complete tree for the user, so processes without redirections still appear;
	 * each redirection then adds its target names to the matching activity node.
	 */
	private List<ProcessTypeDto> buildDto(String userName, List<ActivityRedirection> list) {
		List<ProcessTypeDto> procs = getProcessTypesForUser(userName);

		for (ActivityRedirection activityRedirection : list) {

			String processDefId = activityRedirection.getProcessDefId();
			String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
			String activityDefId = activityRedirection.getActivityDefId();
			
			// Redirections whose activity no longer resolves to a name are skipped before any node
			// is created.
			String activityName = activityService.getActivityName(processDefId, activityDefId);
			if(activityName == null) {
				continue;
			}
			
			// Processes missing from the tree are appended with their package id and translated
			// name.
			ProcessTypeDto ptd = getByProcDefId(processDefId, procs);
			if (ptd == null) {
				ptd = new ProcessTypeDto();
				ptd.setProcessDefId(processDefId);
				ptd.setPackageId(XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId));
				ptd.setName(PackageTranslationHelper.getProcessName(packageId, processDefId));
				procs.add(ptd);
			}
			if (ptd.getChildren() == null) {
				ptd.setChildren(new ArrayList<>());
			}
			
			// Without a role for the activity the redirection cannot be placed under a participant
			// and is skipped, though its process node may already have been added.
			Role role = roleFinder.findByActivity(packageId, processDefId, activityDefId);
			if(role == null) {
				continue;
			}
			
			ParticipantDto pdto = getPart(ptd, role);
			if (pdto == null) {
				String roleName = role.getRoleName();
				String roleId = role.getRoleId();
				pdto = new ParticipantDto();
				pdto.setId(roleId);
				pdto.setName(roleName);
				pdto.setChildren(new ArrayList<>());
				ptd.getChildren().add(pdto);
			}

			// Activities are looked up only among a participant's existing children; a participant
			// created just above starts with an empty list, so nothing is added for that
			// redirection.
			ActivityTypeDto atd = getActivity(pdto, activityDefId);
			if (atd == null) {
				continue;
			}
			if (atd.getAssignments() == null) {
				atd.setAssignments(new ArrayList<>());
			}
			// Only names not already on the activity are added, so two redirections naming the
			// same user list that user once.
			atd.getAssignments().addAll(getAssigments(activityRedirection, atd.isGroup(), atd.getAssignments()));

			// The flag is set after merging, so the isGroup value passed above reflects only
			// earlier redirections for this activity.
			if (isGroup(activityRedirection)) {
				atd.setGroup(true);
			}
		}
		return procs;
	}

	/**
	 * True only for a non-null, non-empty target group collection.
	 */
	private boolean isGroup(ActivityRedirection activityRedirection) {
		if (activityRedirection.getTargetGroups() != null && !activityRedirection.getTargetGroups().isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Linear search returning the first activity whose definition id equals the argument, or null;
	 * every child must have a non-null activityDefId.
	 */
	private ActivityTypeDto getActivity(ParticipantDto pdto, String activityDefId) {
		for (ActivityTypeDto atd : pdto.getChildren()) {
			if (atd.getActivityDefId().equals(activityDefId)) {
				return atd;
			}
		}
		return null;
	}

	/**
	 * Participants are matched by id against the role id; the first match wins.
	 */
	private ParticipantDto getPart(ProcessTypeDto ptd, Role role) {
		for (ParticipantDto p : ptd.getChildren()) {
			if (p.getId().equals(role.getRoleId())) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Returns the first process with an equal definition id, or null when the list has none.
	 */
	private ProcessTypeDto getByProcDefId(String processDefId, List<ProcessTypeDto> procs) {
		for (ProcessTypeDto processTypeDto : procs) {
			if (processTypeDto.getProcessDefId().equals(processDefId)) {
				return processTypeDto;
			}
		}
		return null;
	}

	/**
	 * Target users take precedence: groups are read only when the user collection is null or
	 * empty.
	 */
	private List<String> getAssigments(ActivityRedirection ar, boolean isGroup, List<String> assigments) {
		List<String> list = new ArrayList<>();
		if (ar.getTargetUsers() != null && !ar.getTargetUsers().isEmpty()) {
			for (User user : ar.getTargetUsers()) {
				if (!assigments.contains(user.getUserName())) {
					list.add(user.getUserName());
				}
			}
		} else {
			for (UserGroup group : ar.getTargetGroups()) {
				if (!assigments.contains(group.getName())) {
					list.add(group.getName());
				}
			}
		}
		return list;
	}

	/**
	 * Remove deactivation.
	 */
	@ResponseBody
	@RequestMapping(value = "activate", method = RequestMethod.GET)
	public JsonMessage activate(@RequestParam String userName) {
		// Inverse of deactivate, keyed only by user name.
		userService.activateUser(userName);
		return new JsonMessage();
	}

	/**
	 * Users configured in EmptyTaskUserName, without the user being deactivated;
	 * falls back to the default user when none is found.
	 */
	@ResponseBody
	@RequestMapping("emptyTaskUser")
	public List<User> getEmptyTaskUser(@RequestParam String userToDeactivate) {
		// Fallback user name used both when the property is blank and when no listed user
		// qualifies.
		final String defaultUserName = "admin";
		List<User> users = new ArrayList<>();

		// The property is read from the Shark engine's properties and holds a semicolon-separated
		// list of user names.
		String emptyTaskUsersName = Shark.getInstance().getProperties().getProperty("EmptyTaskUserName");

		if (StringUtils.isBlank(emptyTaskUsersName)) {
			emptyTaskUsersName = defaultUserName;
		}

		// For "alice;bob" with userToDeactivate "bob", only alice is looked up; unknown names are
		// logged as warnings and left out.
		String[] usersName = emptyTaskUsersName.split(";");

		for (String userName : usersName) {
			if (!StringUtils.equals(userName, userToDeactivate)) {
				User u = userService.getUser(userName);
				if(u != null) users.add(u);
				else log.warn("Użytkownik " + userName + " podany w parametrze emptyTaskUserName nie istnieje w systemie. Pomijam.");
			} else {
				log.warn("Użytkownik " + userName + " podany w parametrze emptyTaskUserName jest użytkownikiem, którego dezaktywujemy. Pomijam.");
			}
		}
		// If every listed name was excluded or unknown, the result is the single default user.
		if(users.isEmpty()) {
			users.add(userService.getUser(defaultUserName));
		}
		return users;
	}

	/**
	 * List of process with activities 
	 */
	@RequestMapping(value = "processTypes", method = RequestMethod.GET)
	@ResponseBody
	public List<ProcessTypeDto> getProcessTypesForUser(@RequestParam String userName) {
		// Every process type becomes a node, whether or not the user takes part in it.
		List<ProcessType> procTypes = processService.getAllProcessTypes(true);
		List<ProcessTypeDto> processes = new ArrayList<>();

		for (ProcessType processType : procTypes) {
			ProcessTypeDto ptd = new ProcessTypeDto(processType);
			List<WfParticipant> parts = processService.getParticipantsFromProcess(ptd.getProcessDefId());
			List<ParticipantDto> parDto = convertToParticipantDto(userName, ptd.getProcessDefId(), parts);
			ptd.setChildren(parDto);
			processes.add(ptd);
		}

		return processes;
	}

	private List<ParticipantDto> convertToParticipantDto(String userName, String processDefId, List<WfParticipant> parts) {
		// Activities are grouped by participant id; each participant's list is taken from this
		// map.
		Map<String, List<ActivityType>> acts =  processService.getRoleActivityMap(processDefId);
		List<ParticipantDto> pd = new ArrayList<>();
		for (WfParticipant wfParticipant : parts) {
			ParticipantDto pp = new ParticipantDto(wfParticipant);
			List<ActivityTypeDto> atd = convertToActivityTypeDto(userName, processDefId, acts.get(wfParticipant.getId()));
			pp.setChildren(atd);
			pd.add(pp);
		}
		return pd;
	}

	private List<ActivityTypeDto> convertToActivityTypeDto(String userName, String processDefId, List<ActivityType> acts) {
		List<ActivityTypeDto> list = new ArrayList<>();
		for (ActivityType at : acts) {
			// The flag marks activities that currently have at least one assignment for the user.
			boolean assing = doesUserAssignToActivity(userName, processDefId, at.getActivityDefId());
			ActivityTypeDto atd = new ActivityTypeDto(at, assing);
			list.add(atd);
		}
		return list;
	}

	/**
	 * One redirection is built for each activity in the tree, including those with empty
	 * assignments, and the whole list is handed over with the user name.
	 */
	private void updateActivityRedirections(DeactivationDto deactivation) {
		if (deactivation.getProcesses() == null) {
			return;
		}
		List<ActivityRedirection> list = new ArrayList<>();
		String userName = deactivation.getUserName();
		User user = userService.getUser(userName);
		for (ProcessTypeDto ptd : deactivation.getProcesses()) {
			for (ParticipantDto pd : ptd.getChildren()) {
				for (ActivityTypeDto atd : pd.getChildren()) {
					ActivityRedirection ar = buildActivityRedirection(user, ptd.getProcessDefId(), atd);
					list.add(ar);
				}
			}
		}
		activityRedirectonService.updateActivityRedirections(list, userName);
	}

	/**
	 * Only one target side is filled, depending on the group flag; the other is left unset.
	 */
	private ActivityRedirection buildActivityRedirection(User user, String processDefId, ActivityTypeDto atd) {
		List<String> assignments = null;
		assignments = atd.getAssignments();

		ActivityRedirection ar = new ActivityRedirection();
		if (atd.isGroup()) {
			ar.setTargetGroups(getGroups(assignments));
		} else {
			ar.setTargetUsers(getUsers(assignments));
		}
		ar.setProcessDefId(processDefId);
		ar.setSourceUser(user);
		ar.setActivityDefId(atd.getActivityDefId());
		return ar;
	}

	/**
	 * Names resolve through a Hibernate "in" restriction, so names with no matching group are
	 * dropped; an empty list returns an empty set without running the query.
	 */
	private Set<UserGroup> getGroups(List<String> assignments) {
		DetachedCriteria dc = DetachedCriteria.forClass(UserGroup.class);
		if (!assignments.isEmpty()) {
			dc.add(Restrictions.in("name", assignments));
			List<UserGroup> groups = userGroupFinder.findByCriteria(dc);
			return new HashSet<>(groups);
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * Same resolution as getGroups, matching on the userName property of User.
	 */
	private Set<User> getUsers(List<String> assignments) {
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		if (!assignments.isEmpty()) {
			dc.add(Restrictions.in("userName", assignments));
			List<User> users = userFinder.findByCriteria(dc);
			return new HashSet<>(users);
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * Each activity transfers the user's assignments to the listed groups or users according to
	 * its group flag.
	 */
	private void transferActivities(DeactivationDto deactivation) {
		if (deactivation.getProcesses() == null) {
			return;
		}
		String userName = deactivation.getUserName();
		for (ProcessTypeDto ptd : deactivation.getProcesses()) {
			for (ParticipantDto pd : ptd.getChildren()) {
				for (ActivityTypeDto atd : pd.getChildren()) {
					if (atd.isGroup()) {
						assignmentService.transferToGroups(ptd.getProcessDefId(), atd.getActivityDefId(), userName, atd.getAssignments());
					} else {
						assignmentService.transferToUsers(ptd.getProcessDefId(), atd.getActivityDefId(), userName, atd.getAssignments());
					}
				}
			}
		}
	}

	/**
	 * True when AssignmentService returns at least one row for the user on that activity.
	 */
	private boolean doesUserAssignToActivity(String userName, String processDefId, String activityDefId) {
		List<Map<String, Object>> list = assignmentService.getAssignments(processDefId, activityDefId, userName);
		if (list.isEmpty()) {
			return false;
		}
		return true;
	}
}
