/*
 * Connects to a domain's LDAP directory, either to check a user's password or to import directory
 * accounts as workflow users. Both paths load the domain settings through DomainService. They
 * build the same JNDI environment from the domain's server address and port, and they form the
 * bind name with getFullNameFromTemplate. AuthorizeUserInDomain only opens and closes a context to
 * test the credentials. addUsersFromLdap binds as the domain's own account, searches a subtree,
 * and creates in Shark any account it finds that is missing, together with the accounts in each
 * entry's member DNs.
 */
package com.talrarex.ldap;

import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;
import com.valdador.pwfl.util.SpringContext;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class LDAPManager
{

	/**
	 * A single static logger shared by the instance method and the static methods.
	 */
	public static final Logger log = Logger.getLogger(LDAPManager.class);

	/**
	 * In the Java literal the doubled backslash stands for one character, so with domain CORP and
	 * user ann this template gives CORP\ann.
	 */
	public static final String DEFAULT_USERNAME_TEMPLATE = "<domain>\\<user>";

	/**
	 * Returns true only when a bind with the given name and password succeeds; it returns false
	 * for an unknown domain, an empty password or any NamingException. A domainId that is not
	 * numeric makes new Long throw NumberFormatException before any lookup is done.
	 */
	public boolean AuthorizeUserInDomain(String userName, String password, String domainId) {
		boolean bRet = false;
		DomainService ds = (DomainService) SpringContext.getBean(DomainService.class);
		Domain domain = ds.getDomain(new Long(domainId));
		if (domain != null) {
			Hashtable<String, String> env = new Hashtable<>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			// With referrals set to throw, a referral from the server comes back as a
			// NamingException instead of being followed, so here it counts as a failed login.
			env.put(Context.REFERRAL, "throw");
			String LDAP = "ldap://" + domain.getDomainServerAdres() + ":" + domain.getDomainServerPort().toString();
			log.info("PROVIDER_URL: " + LDAP);
			env.put(Context.PROVIDER_URL, LDAP);

			String sFullUser = getFullNameFromTemplate(domain.getUsernameTemplate(), userName, domain.getDomainName());

			// Password
			if (password == null || password.equals("")) {
				log.warn("Autoryzacja w LDAP, u\u017cytkownika: " + sFullUser + " nie powiod\u0142a si\u0119. Nie podano has\u0142a!");
				return false;
			}

			log.info("SECURITY_PRINCIPAL: " + sFullUser);
			env.put(Context.SECURITY_PRINCIPAL, sFullUser);
			env.put(Context.SECURITY_CREDENTIALS, password);
			try
			{
				// Opening the context performs the bind, so success alone proves the credentials
				// and the context is closed at once.
				new InitialDirContext(env).close();
				log.info("Autoryzacja w LDAP, u\u017cytkownika: " + sFullUser + " powiod\u0142a si\u0119.");
				bRet = true;
			} catch(NamingException ne)
			{
				log.warn("Autoryzacja w LDAP, u\u017cytkownika: " + sFullUser + " nie powiod\u0142a si\u0119.");
				log.warn("Wyja\u015bnienie wyj\u0105tku: " + ne.getExplanation());
				log.error(ne.getMessage(), ne);
				bRet = false;
			}

		}
		return bRet;

	}

	/**
	 * Throws TooManyUsersException before any user is created when the license check rejects the
	 * number of entries found. Any NamingException, including one raised while reading attributes,
	 * is rethrown as an unchecked RuntimeException. An unknown domainName does nothing apart from
	 * logging.
	 */
	public static void addUsersFromLdap(String domainName, String sFormFilter, String sDomainGroup) throws TooManyUsersException
	{
		log.info("addUsersFromLdap( String domainName=" + domainName + ", String sFormFilter=" + sFormFilter + ", String sDomainGroup=" + sDomainGroup + ")");
		DomainService ds = (DomainService) SpringContext.getBean(DomainService.class);
		Domain domain = ds.getByName(domainName);
		if (domain != null) {
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.REFERRAL, "throw");
			String LDAP = "ldap://" + domain.getDomainServerAdres() + ":" + domain.getDomainServerPort().toString();
			log.debug("LDAP:" + LDAP);
			env.put(Context.PROVIDER_URL, LDAP);

			// Binds as the service account stored on the domain, not as the person who asked for
			// the import.
			String sFullUser = getFullNameFromTemplate(domain.getUsernameTemplate(), domain.getDomainUser(), domain.getDomainName());

			log.debug("sFullUser:" + sFullUser);
			env.put(Context.SECURITY_PRINCIPAL, sFullUser);
			env.put(Context.SECURITY_CREDENTIALS, domain.getDecryptedPassword());
			DirContext ctx = null;
			try
			{
				ctx = new InitialDirContext(env);
				log.debug("AuthorizeUserInDomain OK");

				SearchControls constraints = new SearchControls();
				log.debug("Setting constraints");
				constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
				// A count limit of 0 asks for no client-side limit on the number of entries
				// returned.
				constraints.setCountLimit(0);

				log.debug("Setting filters");
				// (&) is the LDAP absolute-true filter, so every entry under the base matches,
				// groups and containers included, not only users.
				String filter = "(&)";

				// Get group base
				String baseSearch = domain.getDomainBaseSearch();

				// Group base
				if (sFormFilter != null) {
					if (sFormFilter.compareTo("") != 0) {
						// A non-empty sFormFilter is treated as an RDN prefix of the base, for
						// example OU=Sales plus DC=corp,DC=local gives OU=Sales,DC=corp,DC=local.
						baseSearch = sFormFilter + "," + baseSearch;
					}
				}

				log.debug("Setting filters to:" + filter);
				log.debug("Searching base using:" + baseSearch);
				NamingEnumeration<SearchResult> results = ctx.search(baseSearch, filter, constraints);

				// The enumeration can be walked only once, so its entries are kept for the loop below
				List<SearchResult> resultList = Collections.list(results);
				int resultSize = resultList.size();
				// The license is checked against all entries of the main search, for example 120
				// entries including groups. Accounts reached only through member values are not
				// part of this count.
				if (!LicenseVerificator.areNextUsersAllowed(resultSize)) {
					throw new TooManyUsersException();
				}

				log.debug("Enumerating results.");
				for (SearchResult sr : resultList)
				{
					String sName = sr.getName();
					String sNameInNamespace = sr.getNameInNamespace();

					Attributes sAttr = sr.getAttributes();

					log.debug("Attributes:" + sAttr.toString());

					Attribute attrGivenName = sAttr.get("givenname");
					Attribute attrSN = sAttr.get("sn");
					Attribute attrAccountName = sAttr.get("sAMAccountName");
					Attribute attrMail = sAttr.get("mail");
					Attribute attrMember = sAttr.get("member");

					String objGivenName = "";
					String objSN = "";
					String objAccountName = "";
					String objMail = "";

					if (attrGivenName != null) {
						// Attribute.get() returns only the first value of an attribute that has
						// several values.
						objGivenName = (String) attrGivenName.get();
					}
					if (attrSN != null) {
						objSN = (String) attrSN.get();
					}
					if (attrAccountName != null) {
						objAccountName = (String) attrAccountName.get();
					}
					if (attrMail != null) {
						objMail = (String) attrMail.get();
					}

					// Utworzenie obiektu w systemie
					if (objAccountName.compareTo("") != 0) {
						UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
						try
						{
							// The target group is created the first time it is needed, so an
							// import that finds no accounts creates no group.
							if (!uga.doesGroupExist(sDomainGroup)) {
								uga.createGroup(sDomainGroup, sDomainGroup);
							}
							objAccountName = objAccountName.toLowerCase();
							// The lowercase account name gives keys such as corp/abc for an entry
							// ABC, so a change in case does not create a duplicate user.
							String sFullUserName = domain.getDomainName() + "/" + objAccountName;
							if (!uga.doesUserExist(sFullUserName)) {
								uga.createUser(sDomainGroup, sFullUserName, "", objGivenName, objSN, objMail);
								log.info("Dodano nowego uzytkownika: <" + sFullUserName + "> w grupie: <" + sDomainGroup + ">");
							}

						} catch(BaseException e)
						{
							// A BaseException is only logged, so one failing account does not stop
							// the import of the rest.
							log.warn("Dany u\u017cytkownik <" + objAccountName + "> ju\u017c istnieje: Exception:" + e.getLocalizedMessage());
						}

					}
					// Member
					if (attrMember != null) {
						if (attrMember.size() > 0) {
							for (int p = 0; p < attrMember.size(); p++) {
								// Member in groups
								String sMemberDefinition = (String) attrMember.get(p);

								// baseSearch can be reused here because the main search has
								// already been read into resultList.
								baseSearch = sMemberDefinition;
								log.debug("Searching member base using:" + sMemberDefinition);
								// Each member DN becomes the base of a subtree search with the
								// same match-all filter, so the member entry itself and anything
								// under it are processed.
								NamingEnumeration memberResults = ctx.search(baseSearch, filter, constraints);

								log.debug("Enumerating results.");
								while (memberResults.hasMore()) {
									SearchResult memberSr = (SearchResult) memberResults.next();

									String sMemberName = memberSr.getName();
									String sMemberNameInNamespace = memberSr.getNameInNamespace();

									Attributes sMemberAttr = memberSr.getAttributes();

									log.debug("Attributes:" + sMemberAttr.toString());

									Attribute attrMemberGivenName = sMemberAttr.get("givenname");
									Attribute attrMemberSN = sMemberAttr.get("sn");
									Attribute attrMemberAccountName = sMemberAttr.get("sAMAccountName");
									Attribute attrMemberMail = sMemberAttr.get("mail");
									Attribute attrMemberGrouptype = sMemberAttr.get("grouptype");
									Attribute attrMemberMember = sMemberAttr.get("member");

									String objMemberGivenName = "";
									String objMemberSN = "";
									String objMemberAccountName = "";
									String objMemberMail = "";

									if (attrMemberGivenName != null) {
										objMemberGivenName = (String) attrMemberGivenName.get();
									}
									if (attrMemberSN != null) {
										objMemberSN = (String) attrMemberSN.get();
									}
									if (attrMemberAccountName != null) {
										objMemberAccountName = (String) attrMemberAccountName.get();
									}
									if (attrMemberMail != null) {
										objMemberMail = (String) attrMemberMail.get();
									}

									log.debug("Try create object in system: objMemberAccountName:" + objMemberAccountName);
									// Utworzenie obiektu w systemie
									if (objMemberAccountName.compareTo("") != 0) {
										UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
										try
										{
											if (!uga.doesGroupExist(sDomainGroup)) {
												uga.createGroup(sDomainGroup, sDomainGroup);
											}
											objMemberAccountName = objMemberAccountName.toLowerCase();
											String sFullUserName = domain.getDomainName() + "/" + objMemberAccountName;
											if (!uga.doesUserExist(sFullUserName)) {
												uga.createUser(sDomainGroup, sFullUserName, "", objMemberGivenName, objMemberSN, objMemberMail);
												log.info("Dodano nowego uzytkownika: <" + sFullUserName + "> w grupie: <" + sDomainGroup + ">");
											}

										} catch(BaseException e)
										{
											log.warn("Dany u\u017cytkownik <" + objMemberAccountName + "> ju\u017c istnieje: Exception:" + e.getLocalizedMessage());
										} catch(Exception e)
										{
											log.error("Dany u\u017cytkownik <" + objMemberAccountName + "> ju\u017c istnieje: Exception:" + e.getLocalizedMessage(), e);
										log.error(e.getMessage(), e);
									}

									}
								}
								memberResults.close();
							}
						}
					}

				}
			} catch(NamingException e1)
			{
				log.debug("AuthorizeUserInDomain Failed: " + e1.getMessage());
				throw new RuntimeException("AuthorizeUserInDomain Failed: " + e1.getMessage());

			} finally
			{
				// The context is closed whether the import succeeds, fails on a NamingException or
				// throws TooManyUsersException.
				if (ctx != null) {
					try
					{
						ctx.close();
					} catch(NamingException e2)
					{
						log.debug("Closing LDAP context failed: " + e2.getMessage());
					}
				}
			}

		}
		log.info("addUsersFromLdap( String domainName=" + domainName + ", String sFormFilter=" + sFormFilter + ", String sDomainGroup=" + sDomainGroup + ") finished");
	}

	/**
	 * Returns true if given template contains either <tt>&lt;user&gt;</tt> or
	 * <tt>&lt;domain&gt;</tt> macro or is null/empty.
	 * 
	 * @param template
	 * @return false if template is neither null/empty nor contains one of the
	 *         macros, true otherwise.
	 */
	public static boolean validateTemplate(String template)
	{
		// Null or empty counts as valid because getFullNameFromTemplate falls back to the default
		// template in that case.
		boolean result = true;
		if ((template != null) && (!template.isEmpty())) {
			// The macro check ignores case, so <USER> is accepted; a template such as CORP\abc
			// with no macro returns false.
			result = template.toLowerCase().contains("<user>") || template.toLowerCase().contains("<domain>");
		}
		return result;
	}

	/**
	 * Creates full username from given template, username and domain name by
	 * applying all the replaces for <tt>&lt;user&gt;</tt> and <tt>&lt;domain&gt;</tt>
	 * macros. If given template is null/empty or doesn't contain any of the macros,
	 * then {@link LDAPManager#DEFAULT_USERNAME_TEMPLATE} is used instead to
	 * create full username.
	 * 
	 * @param template
	 *            username template containing the macros.
	 * @param username
	 *            pure username without domain suffix.
	 * @param domainName
	 * @return full valid username suitable for LDAP provider.
	 * @see LDAPManager#validateTemplate(String)
	 */
	public static String getFullNameFromTemplate(String template, String username, String domainName)
	{
		// A template without macros would otherwise ignore the username, so it is replaced by the
		// default.
		if (StringUtils.isEmpty(template) || !validateTemplate(template)) {
			template = DEFAULT_USERNAME_TEMPLATE;
		}
		template = Pattern.compile("<user>", Pattern.CASE_INSENSITIVE | Pattern.LITERAL).matcher(template).replaceAll(Matcher.quoteReplacement(username));
		template = Pattern.compile("<domain>", Pattern.CASE_INSENSITIVE | Pattern.LITERAL).matcher(template).replaceAll(Matcher.quoteReplacement(domainName));
		return template;
	}

}
