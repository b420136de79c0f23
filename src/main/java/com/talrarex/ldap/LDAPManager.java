/*
 * Checks a user's password against a domain's LDAP server by binding through JNDI. It also imports
 * or synchronizes the directory's users and their group memberships into the application's user
 * and group services. Both paths build the same environment: the server URL from the domain
 * record, referrals thrown, and a bind principal made by filling in the domain's username
 * template. An import runs one subtree search, expands the members of each group entry it finds,
 * and hands every user entry to addUser, which creates or updates the account and its groups. With
 * synchronization on, stored users of the domain that this run did not return are deactivated
 * afterwards.
 */
package com.talrarex.ldap;

import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

/**
 * Holds no state. Every method opens and closes its own LDAP context, so calls need no particular
 * order.
 */
public class LDAPManager {
	public static final Logger log = Logger.getLogger(LDAPManager.class);
	public static final String DEFAULT_USERNAME_TEMPLATE = "<domain>\\<user>";

	public LDAPManager() {

	}

	/**
	 * Authorize.
	 *
	 * @param userName
	 *            the user name
	 * @param password
	 *            the password
	 * @param domainId
	 *            the domain id
	 * @return true, if successful
	 */
	public boolean AuthorizeUserInDomain(String userName, String password, final String domainId) {
		boolean bRet = false;
		final DomainService ds = SpringContext.getBean(DomainService.class);
		// new Long throws NumberFormatException for a null or non-numeric id. An unknown id gives
		// a null domain, and the method returns false without contacting LDAP.
		final Domain domain = ds.getDomain(new Long(domainId));
		if (domain != null) {

			final Hashtable<String, String> env = new Hashtable<String, String>();

			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			// "throw" makes a referral surface as a NamingException instead of being followed or
			// ignored.
			env.put(Context.REFERRAL, "throw");

			final String LDAP = "ldap://" + domain.getDomainServerAdres() + ":"
					+ domain.getDomainServerPort().toString();

			LDAPManager.log.info("PROVIDER_URL: " + LDAP);

			env.put(Context.PROVIDER_URL, LDAP);

			final String sFullUser = getFullNameFromTemplate(domain.getUsernameTemplate(), userName, domain.getDomainName());

			// The check comes before the bind because LDAP servers can accept a simple bind with a
			// name and an empty password as an unauthenticated bind, which would let the bind
			// below succeed without any password check.
			if (password == null || password.equals("")) {
				LDAPManager.log.warn("Autoryzacja w LDAP, użytkownika: " + sFullUser + " nie powiodła się. Nie podano hasła!");
				return false;
			}

			LDAPManager.log.info("SECURITY_PRINCIPAL: " + sFullUser);

			env.put(Context.SECURITY_PRINCIPAL, sFullUser);
			env.put(Context.SECURITY_CREDENTIALS, password);

			try {

				// Constructing the context performs the simple bind with this principal and
				// password. Success is the only proof needed, so the context is closed at once.
				// Any NamingException, whether bad credentials or an unreachable server, yields
				// false.
				new InitialDirContext(env).close(); // Create the initial context
				LDAPManager.log.info("Autoryzacja w LDAP, użytkownika: " + sFullUser + " powiodła się.");
				bRet = true;
			} catch (final NamingException ne) {
				LDAPManager.log.warn("Autoryzacja w LDAP, użytkownika: " + sFullUser + " nie powiodła się.");
				LDAPManager.log.warn("Wyjaśnienie wyjątku: " + ne.getExplanation());
				LDAPManager.log.error(ne.getMessage(), ne);
				bRet = false;
			}
		}
		return bRet;
	}

	/**
	 * Shortcut that adds every found user to sDomainGroup only, with no LDAP groups, no group
	 * creation and no synchronization. "admin" is passed as the default user, but only
	 * synchronization reads it.
	 */
	public static void addUsersFromLdap(final String domainName, final String sFormFilter, final String sDomainGroup) throws TooManyUsersException {
		addUsersFromLdap(domainName, sFormFilter, sDomainGroup, true, false, false, false, "admin");
	}

	public static void addUsersFromLdap(final String domainName, final String sFormFilter, final String sDomainGroup,
			final boolean toDefaultGroup, final boolean toLDAPGroup, final boolean createGroup, final boolean synchronize,
			final String defaultUser) throws TooManyUsersException {
		// An empty import filter falls back to the match-all filter below, and an empty exclusion
		// string excludes nothing.
		addUsersFromLdap(domainName, sFormFilter, "", sDomainGroup, toDefaultGroup, toLDAPGroup, createGroup, synchronize, defaultUser, "");
	}

	/** As above, except the excluded groups (separated by ';' or ','), as the import of the fullest form below. */
	public static void addUsersFromLdap(final String domainName, final String sFormFilter, final String sDomainGroup,
			final boolean toDefaultGroup, final boolean toLDAPGroup, final boolean createGroup, final boolean synchronize,
			final String defaultUser, final String excludedGroups) throws TooManyUsersException {
		addUsersFromLdap(domainName, sFormFilter, "", sDomainGroup, toDefaultGroup, toLDAPGroup, createGroup, synchronize, defaultUser, excludedGroups);
	}

	/**
	 * Imports the users found under the DN path (prefixed to the domain's base search) that match the LDAP
	 * filter (every entry when blank), including the members of the groups found there, except the groups
	 * named (by their name attribute "cn") in the excluded groups (separated by ';' or ','); on synchronization a
	 * user keeps the excluded groups that LDAP does not list.
	 */
	public static void addUsersFromLdap(final String domainName, final String sFormFilter, final String importFilter, final String sDomainGroup,
			final boolean toDefaultGroup, final boolean toLDAPGroup, final boolean createGroup, final boolean synchronize,
			final String defaultUser, final String excludedGroups) throws TooManyUsersException {
		// Names are trimmed and lowercased so the later checks ignore case and surrounding spaces.
		// For example, "Admins; Guests,," gives {"admins", "guests"}, and the empty pieces are
		// dropped.
		final Set<String> excluded = new HashSet<>();
		if (excludedGroups != null) {
			for (final String group : excludedGroups.split("[;,]")) {
				if (!group.trim().isEmpty()) {
					excluded.add(group.trim().toLowerCase());
				}
			}
		}
		log.info("addUsersFromLdap( String domainName=" + domainName + ", String sFormFilter=" + sFormFilter
				+ ", String sDomainGroup=" + sDomainGroup + ")");

		final DomainService ds = SpringContext.getBean(DomainService.class);
		final Domain domain = ds.getByName(domainName);

		if (domain != null) {

			final Hashtable<String, String> env = new Hashtable<String, String>();

			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.REFERRAL, "throw");

			final String LDAP = "ldap://" + domain.getDomainServerAdres() + ":" + domain.getDomainServerPort().toString();

			log.debug("LDAP:" + LDAP);

			env.put(Context.PROVIDER_URL, LDAP);

			// The import binds as the domain's configured account, not as an end user, using its
			// decrypted password.
			final String sFullUser = getFullNameFromTemplate(domain.getUsernameTemplate(), domain.getDomainUser(), domain.getDomainName());

			log.debug("sFullUser:" + sFullUser);

			env.put(Context.SECURITY_PRINCIPAL, sFullUser);
			env.put(Context.SECURITY_CREDENTIALS, domain.getDecryptedPassword());
			DirContext ctx = null;
			try {
				ctx = new InitialDirContext(env); // Create the initial context
				log.debug("AuthorizeUserInDomain OK");

				final SearchControls constraints = new SearchControls();

				log.debug("Setting constraints");
				constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
				// A count limit of zero sets no client-side cap. A server-side size limit can
				// still end the search with a NamingException.
				constraints.setCountLimit(0);

				log.debug("Setting filters");

				// "(&)" is the LDAP absolute-true filter, which matches any entry. The same filter
				// is reused for the member and group lookups below, so a narrow import filter also
				// hides group members and groups that do not match it.
				final String filter = importFilter != null && !importFilter.trim().isEmpty() ? importFilter.trim() : "(&)";

				String baseSearch = domain.getDomainBaseSearch();
				if (sFormFilter != null && sFormFilter.compareTo("") != 0) {
					// For example, sFormFilter "OU=Staff" with base "DC=example,DC=com" searches
					// under "OU=Staff,DC=example,DC=com".
					baseSearch = sFormFilter + "," + baseSearch;
				}

				log.debug("Setting filters to:" + filter);
				log.debug("Searching base using:" + baseSearch);
				final NamingEnumeration<SearchResult> results = ctx.search(baseSearch, filter, constraints);

				// Reading all results up front gives the count for the license check before
				// anything is written. It also releases the enumeration before the nested searches
				// run on the same context.
				final List<SearchResult> accounts = Collections.list(results);
				results.close();
				final int resultSize = accounts.size();

				// The count covers every returned entry, groups and other non-user objects
				// included, but not the members reached through group expansion.
				if (!LicenseVerificator.areNextUsersAllowed(resultSize)) {
					throw new TooManyUsersException();
				}

				final Set<User> addedUsers = new HashSet<>();

				log.debug("Enumerating results.");
				for (final SearchResult account : accounts) {

					final Attributes sAttr = account.getAttributes();

					final Attribute attrAccountName = sAttr.get(domain.getUsernameMapping());
					final Attribute attrMember = sAttr.get(domain.getMemberMapping());
					final Attribute attrObjectClass = sAttr.get("objectClass");

					String objAccountName = "";
					if (attrAccountName != null) {
						objAccountName = (String) attrAccountName.get();
					}
					// Entries lacking the mapped username attribute are skipped. One entry can
					// carry both the user and the group class, so the user branch and the group
					// branches run independently.
					if (hasObjectClass("user", attrObjectClass) && objAccountName.compareTo("") != 0) {
						final User user = addUser(sDomainGroup, objAccountName, domain, ctx, constraints, filter, sAttr, toDefaultGroup,
								toLDAPGroup, createGroup, synchronize, excluded);
						addedUsers.add(user);
					}
					final Attribute attrGroupName = sAttr.get("cn");
					// A group whose cn is in the exclusion set is not expanded. Its members can
					// still be imported when the main search returns them directly.
					if (hasObjectClass("group", attrObjectClass) && attrGroupName != null && excluded.contains(String.valueOf(attrGroupName.get()).toLowerCase())) {
						continue;
					}
					if (hasObjectClass("group", attrObjectClass) && attrMember != null && attrMember.size() > 0) {
						for (int p = 0; p < attrMember.size(); p++) {
							final String sMemberDefinition = (String) attrMember.get(p);
							log.debug("Searching member base using:" + sMemberDefinition);
							// Each member value is used as a search base with subtree scope, so
							// the search returns the member entry and any entries below it that
							// pass the filter. A user reached several times is handled each time,
							// and addedUsers keeps repeats as one entry only as far as User
							// equality allows.
							final NamingEnumeration<SearchResult> memberResults = ctx.search(sMemberDefinition, filter, constraints);
							log.debug("Enumerating results.");
							while (memberResults.hasMore()) {
								final SearchResult memberSr = memberResults.next();

								final Attributes sMemberAttr = memberSr.getAttributes();
								log.debug("Attributes:" + sMemberAttr.toString());
								final Attribute attrMemberAccountName = sMemberAttr.get(domain.getUsernameMapping());
								final Attribute attrMemberObjectClass = sMemberAttr.get("objectClass");

								String objMemberAccountName = "";
								if (attrMemberAccountName != null) {
									objMemberAccountName = (String) attrMemberAccountName.get();
								}

								log.debug("Try create object in system: objMemberAccountName:" + objMemberAccountName);
								if (hasObjectClass("user", attrMemberObjectClass) && objMemberAccountName.compareTo("") != 0) {
									final User user = addUser(sDomainGroup, objMemberAccountName, domain, ctx, constraints, filter,
											sMemberAttr, toDefaultGroup, toLDAPGroup, createGroup, synchronize, excluded);
									addedUsers.add(user);
								}
							}
							memberResults.close();
						}
					}
				}

				// Deactivation runs only after every entry has been processed. A NamingException
				// earlier skips it entirely.
				if (synchronize) {
					deactivateOldUsersInDomain(domainName, addedUsers, defaultUser);
				}
			} catch (final NamingException e1) {
				final String errorMessage = "AuthorizeUserInDomain Failed: " + e1.getMessage();
				log.error(errorMessage, e1);
				// Directory errors are rethrown unchecked with only the message attached. Users
				// created before the failure remain.
				throw new RuntimeException(errorMessage);
			} finally {
				// Closes the context on success and failure alike. A close failure is only logged,
				// so it cannot replace an exception already thrown.
				if (ctx != null) {
					try {
						ctx.close();
					} catch (final NamingException e2) {
						log.warn("Closing LDAP context failed: " + e2.getMessage());
					}
				}
			}
		}
		log.info(
				"addUsersFromLdap( String domainName=" + domainName + ", String sFormFilter=" + sFormFilter + ", String sDomainGroup="
						+ sDomainGroup + ") finished");
	}

	/**
	 * Loads every stored user whose name starts with "domainName/", the prefix addUser gives
	 * imported accounts, drops those seen in this run and deactivates the rest. removeAll matches
	 * by User.equals, so users returned by addUser must compare equal to the loaded ones to be
	 * kept active.
	 */
	private static void deactivateOldUsersInDomain(final String domainName, final Set<User> addedUsers, final String defaultUser) {
		final UserFinder uf = FinderFactory.getUserFinder();
		final UserService us = ServiceFactory.getUserService();
		final DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		dc.add(Restrictions.like("userName", domainName + "/%"));
		final List<User> users = uf.findByCriteria(dc);
		users.removeAll(addedUsers);

		// A null or empty default user falls back to "admin", which is passed with each
		// deactivated user's name.
		final String targetUserName = StringUtils.isEmpty(defaultUser) ? "admin" : defaultUser;

		users.forEach(user -> us.deactivateUser(user.getUserName(), targetUserName));
	}

	/**
	 * Check if object has given class using attribute from LDAP.
	 *
	 * @param objectClass
	 *            LDAP class name
	 * @param attr
	 *            Attribute
	 * @return true if the class is contained in Attribute or false in other
	 *         case.
	 * @throws NamingException
	 */
	private static boolean hasObjectClass(final String objectClass, final Attribute attr) throws NamingException {
		// A null attribute means the entry has no objectClass values, so it counts as no match.
		// The comparison is exact and case-sensitive: "User" would not match "user".
		if (attr == null)
			return false;
		for (int i = 0; i < attr.size(); i++) {
			final String clazz = (String) attr.get(i);
			if (objectClass.equals(clazz))
				return true;
		}
		return false;
	}

	/**
	 * Caught exceptions are logged rather than rethrown, so one failing user does not stop the
	 * import. The returned user is null when the account exists and synchronize is off, or when a
	 * failure comes before the user object is set.
	 */
	private static User addUser(final String sDomainGroup, String objAccountName, final Domain domain, final DirContext ctx,
			final SearchControls constraints, final String filter, final Attributes sAttr, final boolean toDefaultGroup,
			final boolean toLDAPGroup, final boolean createGroup, final boolean synchronize, final Set<String> excluded) throws NamingException {
		final UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		final UserService us = ServiceFactory.getUserService();
		User user = null;
		log.debug("Attributes:" + sAttr.toString());
		// The memberOf mapping lists the DNs of the groups the user belongs to. It is read here so
		// getLDAPUserGroups can resolve them.
		final Attribute attrMemberOf = sAttr.get(domain.getMemberOfMapping());
		final LdapUserInfo ldapUserInfo = getLdapUserInfo(domain, sAttr);
		try {
			// The fallback group is created through Shark's user-group administration on first
			// use, with its name passed for both arguments.
			if (!uga.doesGroupExist(sDomainGroup)) {
				uga.createGroup(sDomainGroup, sDomainGroup);
			}
			// Lowercasing makes the stored name independent of directory case. For example,
			// account "User1" in domain "EXAMPLE" becomes "EXAMPLE/user1".
			objAccountName = objAccountName.toLowerCase();
			final String sFullUserName = domain.getDomainName() + "/" + objAccountName;
			if (!uga.doesUserExist(sFullUserName)) {
				List<String> groups = new ArrayList<>();

				if (toLDAPGroup) {
					groups = getLDAPUserGroups(us, ctx, constraints, filter, attrMemberOf, sFullUserName, createGroup);
				}

				// The domain group is appended last when no LDAP group was found or toDefaultGroup
				// is set. This keeps the list non-empty when getDefaultGroup takes its last
				// element.
				if (groups.isEmpty() || toDefaultGroup) {
					groups.add(sDomainGroup);
				}

				user = new User(sFullUserName, "");
				updateUserInfo(ldapUserInfo, user);

				// getDefaultGroup removes the last name and passes it to createUser, and the rest
				// are added afterwards. For ["Sales", "Staff"], the user is created with "Staff"
				// and then added to "Sales".
				us.createUser(user, getDefaultGroup(groups));
				if (!groups.isEmpty()) {
					us.addUserToGroups(user.getUserName(), groups);
				}
			} else if (synchronize) {
				user = us.getUser(sFullUserName, "groups");
				if (shouldUpdateUser(user, ldapUserInfo)) {
					updateUserInfo(ldapUserInfo, user);
					us.updateUser(user);
				}
				if (!user.isActive()) {
					us.activateUser(sFullUserName);
				}

				// A mutable list of the user's current group names, which the loop below consumes.
				final List<String> currentUserGroups = getGroupsNames(user.getGroups());
				List<String> externalUserGroups = new ArrayList<>();
				if (toLDAPGroup) {
					externalUserGroups = getLDAPUserGroups(us, ctx, constraints, filter, attrMemberOf, sFullUserName, createGroup);
				}

				if (externalUserGroups.isEmpty() || toDefaultGroup) {
					externalUserGroups.add(sDomainGroup);
				}

				final List<String> groupsToAdd = new ArrayList<>();
				// Each external group found among the current groups is removed from that list;
				// otherwise it is queued to add. Whatever remains in currentUserGroups is no
				// longer listed by LDAP. For current [A, B, X] and external [A, C], C is added
				// while B and X remain to be removed. Matching here is case-sensitive.
				externalUserGroups.stream().forEach(externalGroup -> {
					if (!currentUserGroups.remove(externalGroup)) {
						groupsToAdd.add(externalGroup);
					}
				});
				// Excluded groups are kept: with X excluded, only B is removed. The lowercase
				// check lines up with the lowercased exclusion set.
				currentUserGroups.removeIf(group -> excluded.contains(group.toLowerCase()));
				synchronizeUserGroups(us, sFullUserName, currentUserGroups, groupsToAdd);
			}
		} catch (final BaseException e) {
			log.warn("Błąd podczas tworzenia grupy [" + sDomainGroup + "]. Exception:" + e.getLocalizedMessage());
		} catch (final UserAlreadyExistException e) {
			log.warn("Dany użytkownik [" + objAccountName + "] już istnieje: Exception:" + e.getLocalizedMessage());
		} catch (final GroupNotFoundException e) {
			log.warn("Nie znaleziono grupy [" + sDomainGroup + "]. Exception:" + e.getLocalizedMessage());
		} catch (final GroupAlreadyExistException e) {
			log.warn("Grupa o nazwie [" + sDomainGroup + "] już istnieje. Exception:" + e.getLocalizedMessage());
		}
		return user;
	}

	private static void synchronizeUserGroups(final UserService us, final String sFullUserName, final List<String> groupsToRemove,
			final List<String> groupsToAdd) throws GroupNotFoundException {
		// Adds run before removals, and each call is skipped when its list is empty.
		if (!groupsToAdd.isEmpty()) {
			us.addUserToGroups(sFullUserName, groupsToAdd);
		}
		if (!groupsToRemove.isEmpty()) {
			us.removeUserFromGroups(sFullUserName, groupsToRemove);
		}
	}

	/**
	 * Gets the default group and removes it from passed list
	 *
	 * @param groups
	 * @return default group
	 */
	private static String getDefaultGroup(final List<String> groups) {
		// Precondition: the list must be non-empty, otherwise index -1 throws. The removal mutates
		// the caller's list, which is what leaves only the remaining groups for addUserToGroups.
		return groups.remove(groups.size() - 1);
	}

	/**
	 * Overwrites all four fields with LDAP values, so an attribute missing in LDAP sets the stored
	 * value to an empty string.
	 */
	private static void updateUserInfo(final LdapUserInfo ldapUserInfo, final User user) {
		user.setFirstName(ldapUserInfo.getObjGivenName());
		user.setLastName(ldapUserInfo.getObjSN());
		user.setEmail(ldapUserInfo.getObjMail());
		user.setNumber(ldapUserInfo.getObjNumber());
	}

	/**
	 * Attribute names come from the domain's mappings. A missing attribute becomes "", and only
	 * the first value of a multi-valued attribute is used.
	 */
	private static LdapUserInfo getLdapUserInfo(final Domain domain, final Attributes sAttr) throws NamingException {
		final Attribute attrGivenName = sAttr.get(domain.getFirstnameMapping());
		final Attribute attrSN = sAttr.get(domain.getLastnameMapping());
		final Attribute attrMail = sAttr.get(domain.getEmailMapping());
		final Attribute attrNumber = sAttr.get(domain.getNumberMapping());

		String objGivenName = "";
		String objSN = "";
		String objMail = "";
		String objNumber = "";

		if (attrGivenName != null) {
			objGivenName = (String) attrGivenName.get();
		}
		if (attrSN != null) {
			objSN = (String) attrSN.get();
		}
		if (attrMail != null) {
			objMail = (String) attrMail.get();
		}
		if (attrNumber != null) {
			objNumber = (String) attrNumber.get();
		}
		return new LdapUserInfo(objGivenName, objSN, objMail, objNumber);
	}

	/**
	 * An update is needed whenever any of the four fields differs. A stored null never equals "",
	 * so such a user is updated once and matches afterwards.
	 */
	private static boolean shouldUpdateUser(final User user, final LdapUserInfo ldapUserInfo) {
		return !ldapUserInfo.same(user);
	}

	private static List<String> getGroupsNames(final Set<UserGroup> groups) {
		return groups.stream().map(group -> group.getName()).collect(Collectors.toList());
	}

	/**
	 * attrMember carries the memberOf values here, so each value is a group DN searched with
	 * subtree scope. The group name comes from the "name" attribute, whereas the exclusion check
	 * uses "cn". A group unknown to the user service is created only when createGroup is set and
	 * is otherwise left out of the result.
	 */
	private static List<String> getLDAPUserGroups(final UserService us, final DirContext ctx, final SearchControls constraints,
			final String filter, final Attribute attrMember, final String sFullUserName, final boolean createGroup)
			throws NamingException, GroupNotFoundException, GroupAlreadyExistException {
		final List<String> groups = new ArrayList<>();
		if (attrMember != null && attrMember.size() > 0) {
			for (int p = 0; p < attrMember.size(); p++) {
				final String sMemberDefinition = (String) attrMember.get(p);
				log.debug("Searching member base using:" + sMemberDefinition);
				final NamingEnumeration<SearchResult> memberResults = ctx.search(sMemberDefinition, filter, constraints);
				log.debug("Enumerating results.");
				while (memberResults.hasMore()) {
					final SearchResult memberSr = memberResults.next();

					final Attributes sMemberAttr = memberSr.getAttributes();
					final Attribute groupNameAttr = sMemberAttr.get("name");

					if (groupNameAttr != null) {
						final String groupName = (String) groupNameAttr.get();
						UserGroup group = us.getGroup(groupName);
						if (group == null && createGroup) {
							group = new UserGroup(groupName);
							us.createGroup(group);
						}
						if (group != null) {
							groups.add(groupName);
						}
					}
				}
				memberResults.close();
			}
		}
		return groups;
	}

	public static boolean validateTemplate(final String template) {
		if (template == null || template.isEmpty()) {
			return true;
		}

		return (template.toLowerCase().contains("<user>") || template.toLowerCase().contains("<domain>"));
	}

	public static String getFullNameFromTemplate(String template, final String username, final String domainName) {
		if (StringUtils.isEmpty(template) || !validateTemplate(template)) {
			template = DEFAULT_USERNAME_TEMPLATE;
		}
		// Pattern.LITERAL treats the placeholder as plain text, and quoteReplacement keeps "$" or
		// "\" in names from being read as group references. For template "<user>@<domain>", user
		// "user1" and domain "example", the result is "user1@example".
		template = Pattern.compile("<user>", Pattern.CASE_INSENSITIVE | Pattern.LITERAL).matcher(template).replaceAll(Matcher.quoteReplacement(username));
		template = Pattern.compile("<domain>", Pattern.CASE_INSENSITIVE | Pattern.LITERAL).matcher(template).replaceAll(Matcher.quoteReplacement(domainName));

		return template;
	}

	/**
	 * Holds the four profile values read from one LDAP entry. When built by getLdapUserInfo no
	 * field is null, so same() can call equals on each one.
	 */
	static class LdapUserInfo {

		private String objGivenName;
		private String objSN;
		private String objMail;
		private String objNumber;

		public LdapUserInfo(final String objGivenName, final String objSN, final String objMail, final String objNumber) {
			this.objGivenName = objGivenName;
			this.objSN = objSN;
			this.objMail = objMail;
			this.objNumber = objNumber;
		}

		/**
		 * Compares field by field with String.equals, so differences in case or whitespace count
		 * as changes.
		 */
		public boolean same(final User user) {
			return objGivenName.equals(user.getFirstName()) && objSN.equals(user.getLastName()) && objMail.equals(user.getEmail())
					&& objNumber.equals(user.getNumber());
		}

		public String getObjGivenName() {
			return objGivenName;
		}

		public String getObjSN() {
			return objSN;
		}

		public String getObjMail() {
			return objMail;
		}

		public String getObjNumber() {
			return objNumber;
		}

	}

}
