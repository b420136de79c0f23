/*
 * Finds the user's group ids with one query by user name. It then asks PasswordPolicyService in
 * three steps, stopping at the first that yields a profile, and wraps the result as a
 * PasswordPolicyProfile.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Which password policy profile applies to a user: of the administrators' profiles assigned to his groups
 * the one of the lowest priority number; else the strictest built-in profile assigned to his groups; else the
 * global profile; else none.
 */
@Service
public class PasswordPolicyResolverService {

	@Autowired
	private PasswordPolicyService passwordPolicyService;

	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public Optional<PasswordPolicyProfile> getForUser(User user) {
		// This matches on user name, not id. A user with no groups gives an empty list, both
		// lookups below return empty lists, and resolution falls through to the global profile.
		List<Long> groupIds = HibernateUtil.getSession()
				.createQuery("select g.id from User u join u.groups g where u.userName = :userName")
				.setParameter("userName", user.getUserName())
				.list();
		List<UserPasswordPolicyProfileAssignment> userAssignments = passwordPolicyService.getUserAssignmentsOfGroups(groupIds);
		if (!userAssignments.isEmpty()) {
			// The assignments come sorted by ascending profile priority, so the first one holds
			// the lowest priority number. Two profiles with equal priority come in whatever order
			// the database returns.
			return Optional.of(PasswordPolicyProfile.create(userAssignments.get(0).getUserProfile()));
		}
		// The largest value by DefaultPasswordPolicyProfile's natural ordering is taken as the
		// strictest of the built-in profiles the groups have.
		Optional<DefaultPasswordPolicyProfile> strictest = passwordPolicyService.getDefaultAssignmentsOfGroups(groupIds).stream()
				.map(DefaultPasswordPolicyProfileAssignment::getDefaultProfile)
				.max(Comparator.naturalOrder());
		if (strictest.isPresent()) {
			return Optional.of(strictest.get().getProfile());
		}
		GlobalPasswordPolicyProfile global = passwordPolicyService.getGlobalProfile();
		if (global == null) {
			return Optional.empty();
		}
		// A global row holds either a built-in profile or an administrator's one.
		// assignGlobalProfile requires exactly one of them, and the built-in one is checked first.
		return Optional.of(global.getDefaultProfile() != null ? global.getDefaultProfile().getProfile()
				: PasswordPolicyProfile.create(global.getUserProfile()));
	}
}
