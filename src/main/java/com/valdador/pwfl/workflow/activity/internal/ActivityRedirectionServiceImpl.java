/*
 * Stores and queries redirections that map a source user's activity, given by a process definition
 * id and an activity definition id, to target users and target groups. The queries use Hibernate
 * criteria through the inherited finder, and writes go through the injected dao. getRedirections
 * turns one such rule into a set of users by expanding its groups through the user finder, and
 * getRedirectionsSet reduces that set to user names. Creation refuses a redirection with no
 * target. updateActivityRedirections replaces a source user's whole set by deleting the old rows
 * before creating the new ones, within the class-level transaction.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityRedirection;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionDao;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("activityRedirectionService")
@Transactional
public class ActivityRedirectionServiceImpl extends BaseFinderImpl<ActivityRedirection, Long, ActivityRedirectionDao> implements ActivityRedirectionService {

	@Autowired
	private UserFinder uf;

	/**
	 * Injects the dao into the inherited dao field, which the save, update and delete calls below
	 * use.
	 */
	@Autowired
	public void setDao(ActivityRedirectionDao dao) {
		this.dao = dao;
	}

	/**
	 * Matches on the source user's name through an alias join, plus both definition ids. When
	 * several rows match, only the first one returned is read; with no match a new empty set comes
	 * back rather than null. Group targets are expanded to their members by group name through
	 * uf.findByGroups, then direct target users are added. A user reached both ways therefore
	 * appears once, as far as User's equals and hashCode allow.
	 */
	@Override
	public Set<User> getRedirections(String userName, String processDefId, String activityDefId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityRedirection.class);
		dc.createAlias("sourceUser", "sourceUser");
		dc.add(Restrictions.eq("sourceUser.userName", userName));
		dc.add(Restrictions.eq("processDefId", processDefId));
		dc.add(Restrictions.eq("activityDefId", activityDefId));

		List<ActivityRedirection> redirections = findByCriteria(dc);
		if (redirections.isEmpty()) {
			return new HashSet<>();
		}

		Set<User> users = new HashSet<>();
		Set<UserGroup> groups = redirections.get(0).getTargetGroups();
		if (groups != null && !groups.isEmpty()) {
			List<User> groupUsers = uf.findByGroups(getGroupNames(groups));
			users.addAll(groupUsers);
		}

		if (redirections.get(0).getTargetUsers() != null) {
			users.addAll(redirections.get(0).getTargetUsers());
		}

		return users;
	}

	private List<String> getGroupNames(Set<UserGroup> groups) {
		List<String> names = new ArrayList<>();
		for (UserGroup ug : groups) {
			names.add(ug.getName());
		}

		return names;
	}

	/**
	 * Same lookup as getRedirections, reduced to user names; two distinct User objects with the
	 * same name collapse into one entry.
	 */
	public Set<String> getRedirectionsSet(String userName, String processDefId, String activityDefId) {
		Set<User> redirectedUsers = getRedirections(userName, processDefId, activityDefId);
		Set<String> userNames = new HashSet<>();
		for (User u : redirectedUsers) {
			userNames.add(u.getUserName());
		}

		return userNames;
	}

	@Override
	public List<ActivityRedirection> getRedirections(String userName) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityRedirection.class);
		dc.createAlias("sourceUser", "sourceUser");
		dc.add(Restrictions.eq("sourceUser.userName", userName));

		return findByCriteria(dc);
	}

	@Override
	public void deleteActivityRedirection(ActivityRedirection ar) {
		dao.delete(ar);
	}

	@Override
	public Long createActivityRedirection(ActivityRedirection ar) {
		// A redirection needs at least one target of either kind. For example, an empty user set
		// with one group passes, while null users with an empty group set throw ServiceException
		// before anything is saved.
		if ((ar.getTargetUsers() == null || ar.getTargetUsers().isEmpty()) && (ar.getTargetGroups() == null || ar.getTargetGroups().isEmpty())) {
			throw new ServiceException("Nie można utowrzyć przekierowania bez podania docelowych użytkowników");
		}
		return dao.save(ar);
	}

	public void updateActivityRedirection(ActivityRedirection ar) {
		dao.update(ar);
	}

	@Override
	public void updateActivityRedirections(List<ActivityRedirection> list, String userName) {
		List<ActivityRedirection> old = getRedirections(userName);
		for (ActivityRedirection ar : old) {
			deleteActivityRedirection(ar);
		}
		for (ActivityRedirection ar : list) {
			createActivityRedirection(ar);
		}
	}

	@Override
	public void deleteRedirectionsForUser(String userName) {
		List<ActivityRedirection> old = getRedirections(userName);
		for (ActivityRedirection ar : old) {
			deleteActivityRedirection(ar);
		}
	}

	@Override
	public List<ActivityRedirection> getUserRedirectionsToActivity(String userName, String processDefId, String activityDefId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityRedirection.class);
		dc.createAlias("sourceUser", "sourceUser");
		dc.add(Restrictions.eq("sourceUser.userName", userName));
		dc.add(Restrictions.eq("processDefId", processDefId));
		dc.add(Restrictions.eq("activityDefId", activityDefId));
		return findByCriteria(dc);
	}

	@Override
	public List<ActivityRedirection> getRedirectionsTo(String userName) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityRedirection.class);
		// The join yields one row per matching target user, and DISTINCT_ROOT_ENTITY collapses
		// repeated root rows into one redirection each. Only direct targets are matched;
		// membership through a target group is not considered here.
		dc.createAlias("targetUsers", "targetUser");
		dc.add(Restrictions.eq("targetUser.userName", userName));
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		return findByCriteria(dc);
	}

	@Override
	public List<ActivityRedirection> getRedirectionsToGroup(String groupName) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityRedirection.class);
		// Same pattern for group targets, matched by group name; users belonging to the group are
		// not involved.
		dc.createAlias("targetGroups", "targetGroup");
		dc.add(Restrictions.eq("targetGroup.name", groupName));
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		return findByCriteria(dc);
	}

}
