package com.valdador.pwfl.administration.user.security.service;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordHistory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The passwords a user had: his password policy profile remembers the last few
 * (numberOfRememberedBackPasswords, the current one counted), and he may not take one of them again.
 */
@Service
public class UserPasswordHistoryService {

	@Autowired
	private PasswordPolicyResolverService resolverService;

	/**
	 * The user's remembered passwords whose digest is the given one (the current password is the newest);
	 * none when his profile remembers none.
	 */
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<UserPasswordHistory> findPasswords(User user, String passwordDigest) {
		Integer count = resolverService.getForUser(user).map(PasswordPolicyProfile::getNumberOfRememberedBackPasswords).orElse(null);
		int remembered = count == null ? 0 : count;
		List<UserPasswordHistory> passwords = new ArrayList<>();
		if (remembered <= 0) {
			return passwords;
		}
		if (user.getPassword() != null) {
			passwords.add(new UserPasswordHistory(user.getUserName(), user.getPassword(), new Date()));
		}
		if (remembered > 1) {
			passwords.addAll(HibernateUtil.getSession().createCriteria(UserPasswordHistory.class)
					.add(Restrictions.eq("userName", user.getUserName()))
					.addOrder(Order.desc("changeDate")).addOrder(Order.desc("id"))
					.setMaxResults(remembered - 1)
					.list());
		}
		return passwords.stream().filter(p -> p.getPassword().equals(passwordDigest)).collect(Collectors.toList());
	}

	/** Keeps the user's current password among his former ones (before it is changed). */
	@Transactional
	public void remember(User user) {
		if (user.getPassword() != null) {
			HibernateUtil.getSession().save(new UserPasswordHistory(user.getUserName(), user.getPassword(), new Date()));
		}
	}
}
