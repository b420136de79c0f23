package com.valdador.pwfl.calendar.support;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.i18n.I18NCustom;

import java.util.List;
import java.util.function.Function;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * What the calendar services share: the groups of a user, and a calendar name in the user's language.
 */
public final class CalendarAccess {

	private CalendarAccess() {
	}

	/** The names of the groups the user belongs to (read in the running transaction). */
	@SuppressWarnings("unchecked")
	public static List<String> groupNames(String userName) {
		return HibernateUtil.getSession()
				.createQuery("select g.name from User u join u.groups g where u.userName = :userName")
				.setParameter("userName", userName)
				.list();
	}

	/**
	 * Whether a share made for {@code shareUser} or {@code shareGroup} reaches the user: it names him, or
	 * one of his groups.
	 */
	public static boolean reaches(String shareUser, String shareGroup, String userName, List<String> groups) {
		return (shareUser != null && shareUser.equals(userName)) || (shareGroup != null && groups.contains(shareGroup));
	}

	/** The custom translation of the text in the user's language; the text itself when it has none. */
	public static String translate(String text) {
		if (text == null) {
			return null;
		}
		return new I18NCustom(LocaleContextHolder.getLocale()).getStringSilent(text);
	}

	/** A share goes to one user or to one group, not both and not neither. */
	public static void checkShareTarget(String userName, String groupName) {
		boolean toUser = userName != null && !userName.isBlank();
		boolean toGroup = groupName != null && !groupName.isBlank();
		if (toUser == toGroup) {
			throw new IllegalArgumentException("A calendar is shared with one user or one group");
		}
	}

	/** Refuses a share to a user or group that one of the calendar's existing shares already names. */
	public static <S> void checkNotSharedYet(String userName, String groupName, List<S> existing, Function<S, String> user,
			Function<S, String> group) {
		for (S share : existing) {
			if (userName != null && userName.equals(user.apply(share)) || groupName != null && groupName.equals(group.apply(share))) {
				throw new IllegalArgumentException("The calendar is already shared with " + (userName != null ? userName : groupName));
			}
		}
	}
}
