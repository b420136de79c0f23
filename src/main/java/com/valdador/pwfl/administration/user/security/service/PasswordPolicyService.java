/*
 * Keeps the administrators' profiles and the rows that tie profiles to groups and to the global
 * setting. It works directly on the current Hibernate session under Spring transactions. Assigning
 * a profile to a group always clears both kinds of group assignment first, so a group keeps at
 * most one. PasswordPolicyResolverService reads the per-group lists and the global profile to
 * decide which profile a user gets.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;

import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The administrators' password policy profiles and which profile applies to which group, and to everyone
 * else (the global profile). A group has at most one profile, built-in or an administrator's.
 */
@Service
@Transactional
public class PasswordPolicyService {

	/**
	 * Each call fetches the session bound to the current thread, so these static helpers take part
	 * in the caller's transaction.
	 */
	private static Session session() {
		return HibernateUtil.getSession();
	}

	@Transactional(readOnly = true)
	public UserPasswordPolicyProfile get(Long id) {
		// Session.get returns null for an unknown id. remove and assignUserProfileForGroup turn
		// that null into an IllegalArgumentException.
		return (UserPasswordPolicyProfile) session().get(UserPasswordPolicyProfile.class, id);
	}

	/** The administrators' profiles, by priority. */
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<PasswordPolicyProfile> getAllPolicies() {
		// Ordering by id as well keeps profiles of equal priority in a stable order.
		List<UserPasswordPolicyProfile> profiles = session().createCriteria(UserPasswordPolicyProfile.class)
				.addOrder(Order.asc("priority")).addOrder(Order.asc("id")).list();
		return profiles.stream().map(PasswordPolicyProfile::create).collect(Collectors.toList());
	}

	/** Stores a new profile after the existing ones (the highest priority number). */
	public Long create(UserPasswordPolicyProfile profile) {
		// The max projection gives null on an empty table, so the first profile gets 0. For
		// example, with priorities 0 and 3 stored, the new profile gets 4, so the numbers need not
		// be contiguous.
		Number max = (Number) session().createCriteria(UserPasswordPolicyProfile.class).setProjection(Projections.max("priority")).uniqueResult();
		profile.setPriority(max == null ? 0L : max.longValue() + 1);
		return (Long) session().save(profile);
	}

	public void update(UserPasswordPolicyProfile profile) {
		// merge copies the argument's state onto the persistent instance, including its priority.
		// A caller can change the order by setting the priority.
		session().merge(profile);
	}

	/** Removes the profile, and its assignments to groups and as the global profile. */
	public void remove(Long id) {
		UserPasswordPolicyProfile profile = get(id);
		if (profile == null) {
			throw new IllegalArgumentException("Profile " + id + " does not exist");
		}
		// Assignment rows and the global row that refer to the profile are deleted first, so that
		// no row is left pointing at a deleted profile.
		session().createQuery("delete from UserPasswordPolicyProfileAssignment a where a.userProfile.id = :id").setParameter("id", id).executeUpdate();
		session().createQuery("delete from GlobalPasswordPolicyProfile g where g.userProfile.id = :id").setParameter("id", id).executeUpdate();
		session().delete(profile);
	}

	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<UserPasswordPolicyProfileAssignment> getAllUserAssignments() {
		return session().createCriteria(UserPasswordPolicyProfileAssignment.class).list();
	}

	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<DefaultPasswordPolicyProfileAssignment> getAllDefaultAssignments() {
		return session().createCriteria(DefaultPasswordPolicyProfileAssignment.class).list();
	}

	/** The global profile; null when none is set. */
	@Transactional(readOnly = true)
	public GlobalPasswordPolicyProfile getGlobalProfile() {
		// setMaxResults(1) keeps uniqueResult from failing if more than one global row exists.
		// assignGlobalProfile deletes all rows before saving, so normally there is just one.
		return (GlobalPasswordPolicyProfile) session().createCriteria(GlobalPasswordPolicyProfile.class).setMaxResults(1).uniqueResult();
	}

	/** Takes the group's profile away, whichever kind it is. */
	public void removeProfileForGroup(Long groupId) {
		// Both kinds are deleted without checking which one exists, and a group with no profile
		// causes no error.
		session().createQuery("delete from UserPasswordPolicyProfileAssignment a where a.group.id = :groupId").setParameter("groupId", groupId).executeUpdate();
		session().createQuery("delete from DefaultPasswordPolicyProfileAssignment a where a.group.id = :groupId").setParameter("groupId", groupId).executeUpdate();
	}

	/** Gives the group a built-in profile instead of the one it had. */
	public void assignDefaultProfileForGroup(Long groupId, DefaultPasswordPolicyProfile defaultProfile) {
		// The group is looked up first, so an unknown id throws before anything is removed.
		UserGroup group = group(groupId);
		// Removing before saving keeps the unique group column of the assignment tables satisfied.
		removeProfileForGroup(groupId);
		DefaultPasswordPolicyProfileAssignment assignment = new DefaultPasswordPolicyProfileAssignment();
		assignment.setGroup(group);
		assignment.setDefaultProfile(defaultProfile);
		session().save(assignment);
	}

	/** Gives the group an administrator's profile instead of the one it had. */
	public void assignUserProfileForGroup(Long groupId, Long profileId) {
		UserGroup group = group(groupId);
		// The profile is checked before removal, so a bad profile id leaves the group's current
		// assignment untouched.
		UserPasswordPolicyProfile profile = get(profileId);
		if (profile == null) {
			throw new IllegalArgumentException("Profile " + profileId + " does not exist");
		}
		removeProfileForGroup(groupId);
		UserPasswordPolicyProfileAssignment assignment = new UserPasswordPolicyProfileAssignment();
		assignment.setGroup(group);
		assignment.setUserProfile(profile);
		session().save(assignment);
	}

	public void removeGlobalProfile() {
		// Deletes every global row, not just one.
		session().createQuery("delete from GlobalPasswordPolicyProfile").executeUpdate();
	}

	/** Makes the built-in profile, or else the administrator's one, the global profile. */
	public void assignGlobalProfile(DefaultPasswordPolicyProfile defaultProfile, UserPasswordPolicyProfile userProfile) {
		// Exactly one argument must be non-null. For example, (null, profile) passes, while (null,
		// null) or two non-nulls throw.
		if ((defaultProfile == null) == (userProfile == null)) {
			throw new IllegalArgumentException("The global profile is one built-in profile or one administrator's profile");
		}
		// Runs only after the check, so an invalid call leaves the current global profile in
		// place.
		removeGlobalProfile();
		GlobalPasswordPolicyProfile global = new GlobalPasswordPolicyProfile();
		global.setDefaultProfile(defaultProfile);
		global.setUserProfile(userProfile);
		session().save(global);
	}

	private static UserGroup group(Long groupId) {
		// A null id gives the same exception as an id with no group.
		UserGroup group = groupId == null ? null : (UserGroup) session().get(UserGroup.class, groupId);
		if (group == null) {
			throw new IllegalArgumentException("Group " + groupId + " does not exist");
		}
		return group;
	}

	/** The assignments of these groups (by id): the administrators' profiles, by priority. */
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<UserPasswordPolicyProfileAssignment> getUserAssignmentsOfGroups(List<Long> groupIds) {
		// Without groups nothing can match, so the query is skipped.
		if (groupIds.isEmpty()) {
			return List.of();
		}
		// The alias joins the profile so the rows can be sorted by its priority. The resolver
		// relies on this order and takes the first element.
		return session().createCriteria(UserPasswordPolicyProfileAssignment.class)
				.createAlias("userProfile", "p")
				.add(Restrictions.in("group.id", groupIds))
				.addOrder(Order.asc("p.priority"))
				.list();
	}

	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<DefaultPasswordPolicyProfileAssignment> getDefaultAssignmentsOfGroups(List<Long> groupIds) {
		if (groupIds.isEmpty()) {
			return List.of();
		}
		// These rows are not ordered; the resolver picks the strictest itself.
		return session().createCriteria(DefaultPasswordPolicyProfileAssignment.class)
				.add(Restrictions.in("group.id", groupIds))
				.list();
	}
}
