/*
 * Tests the directory user import endpoint and the sign-in of a domain user against a database
 * schema built once per class and an in-memory directory built for each test. The class creates
 * the schema from the shark and rights scripts, points Hibernate at it and gives the earlier
 * Hibernate state back at the end. Before each test a fresh directory is configured into the
 * shared Domain, and a DomainService proxy that knows only that domain is registered as a named
 * bean. The import test drives the controller through MockMvc and checks the directory searches,
 * the JSON answer and the audit. The sign-in test wires the real user service chain by reflection
 * and runs inside one transaction that is rolled back.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.TestSchema;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.talrarex.ldap.TestLdap;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;

import com.valdador.pwfl.administration.user.UserFinderImpl;
import com.valdador.pwfl.administration.user.UserServiceImpl;
import com.valdador.pwfl.administration.user.internal.UserDaoImpl;
import com.valdador.pwfl.web.controller.api.security.AuthenticationController;
import com.valdador.pwfl.web.security.internal.UserAuthorizationImpl;
import com.valdador.pwfl.web.util.RestExceptionHandler;

import java.lang.reflect.Proxy;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The LDAP jobs of 001 and 003 against an in-memory directory: 001's import endpoint (LdapUserController, through
 * 003's LDAPManager.addUsersFromLdap) and the sign-in of a domain user (/authentication/login, LdapAuthenticator
 * through LDAPManager.AuthorizeUserInDomain and the program's users). "admin" holds the full administration right of 20-rights.sql.
 */
public class LdapJobsDBTest {

	/**
	 * Schema of this class only; createSchema makes it and dropSchema removes it, so it must
	 * differ from the other DB tests' schema names.
	 */
	private static final String SCHEMA = "test_ldap_jobs";
	private static SessionFactory sessionFactory;
	/**
	 * Hibernate utility state as it was before this class's factory, kept so dropSchema can hand
	 * it back to the classes that run later.
	 */
	private static Object[] previous;
	/**
	 * JUnit makes a new instance for each test, so each test gets an empty Domain that setUp fills
	 * and the domain proxy returns.
	 */
	private final Domain domain = new Domain();
	private TestLdap ldap;
	private TestBeans beans;
	private DomainService domains;

	@BeforeClass
	public static void createSchema() throws Exception {
		// The rights script supplies the full administration right that the import endpoint checks
		// for "admin"; the shark script supplies the engine tables the sign-in test writes users
		// into.
		TestSchema.create(SCHEMA, "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql");
		TestSchema.bindDataSource(SCHEMA);
		// With "update", Hibernate adds the tables for the mapped entities beside the tables the
		// scripts made, without dropping those.
		Configuration cfg = TestSchema.configuration(SCHEMA, "update", User.class, UserGroup.class, Domain.class, Position.class,
				OrganizationalUnit.class, Role.class);
		// Read before the session factory is built, so the captured state is the one from before
		// this class.
		previous = TestSchema.hibernateUtilState();
		sessionFactory = TestSchema.sessionFactory(cfg);
	}

	@AfterClass
	public static void dropSchema() throws Exception {
		// The earlier state is put back first, then this class's factory is closed, and the schema
		// is dropped last once nothing holds connections to it.
		TestSchema.restoreHibernateUtil(previous);
		if (sessionFactory != null) {
			sessionFactory.close();
		}
		TestSchema.drop(SCHEMA);
	}

	@Before
	public void setUp() throws Exception {
		ldap = new TestLdap();
		// The directory writes its connection settings into the domain, and id 7 ties it to the
		// proxy below and to the domainId that signIn sends.
		ldap.configure(domain).setId(7L);
		// Because && binds tighter than ||, this reads (getDomain with 7) or (getByName with
		// "firma"); those calls get the domain and every other call gets null, so domain 8 is not
		// found.
		domains = (DomainService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DomainService.class },
				(p, m, a) -> m.getName().equals("getDomain") && Long.valueOf(7).equals(a[0])
						|| m.getName().equals("getByName") && "firma".equals(a[0]) ? domain : null);
		// The proxy is registered under the bean name the program looks up; tearDown closes the
		// registration before the directory.
		beans = TestBeans.install("domainService", domains);
	}

	@After
	public void tearDown() {
		beans.close();
		ldap.close();
	}

	@Test
	public void aMachineAccountNameIsPutIntoTheTemplateAsItIs() {
		// With a null template the result is the domain name, a backslash and the account name,
		// with the trailing $ of the account name kept as given.
		assertEquals("firma\\srv01$", com.talrarex.ldap.LDAPManager.getFullNameFromTemplate(null, "srv01$", "firma"));
	}

	@Test
	public void importEndpointSearchesTheDnPathWithTheFilterAndStopsAtTheLicenceAsAFailure() throws Exception {
		MessageHelperBean messages = new MessageHelperBean();
		// Only this controller is set up, with no Spring context, and every request accepts JSON
		// by default.
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new LdapUserController(domains, new AuthorizationHelper(), messages))
				.defaultRequest(post("/").accept(MediaType.APPLICATION_JSON)).build();
		// Import of domain 7 below the relative path ou=Ludzie with the filter (sn=Nowak), adding
		// the found users to the default group.
		String body = "{\"domainId\":7,\"dnPath\":\"ou=Ludzie\",\"importFilter\":\"(sn=Nowak)\",\"addToDefaultGroup\":true}";

		MvcResult result = mvc.perform(post("/users/ldap/import").sessionAttr("username", "admin")
				.contentType(MediaType.APPLICATION_JSON).content(body)).andReturn();
		JsonNode answer = new ObjectMapper().readTree(result.getResponse().getContentAsString());
		// bound as the domain's reader and searched; no licence is loaded, so the user-limit check ends the import
		assertEquals("[ou=Ludzie,dc=firma,dc=local (sn=Nowak)]", ldap.searches.toString());
		assertFalse(answer.get("success").asBoolean());
		assertEquals(messages.getMessage("ldapImport.admin.error"), answer.get("message").asText());
		// Besides the failed JSON answer, the controller leaves an Audit on the request that is
		// marked as not successful.
		assertFalse(((Audit) result.getRequest().getAttribute("audit")).isAuditSuccess());

		// a user without the administration right is refused before any search, the refusal audited
		MockHttpServletRequest[] refused = new MockHttpServletRequest[1];
		try {
			// MockMvc rethrows the controller's exception wrapped, so the catch below checks the
			// cause rather than the exception itself.
			mvc.perform(post("/users/ldap/import").sessionAttr("username", "jnowak").contentType(MediaType.APPLICATION_JSON)
					.content(body).with(r -> refused[0] = r));
			fail("only an administrator imports");
		} catch (Exception e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof NotFullRightsException);
		}
		assertFalse(((Audit) refused[0].getAttribute("audit")).isAuditSuccess());
		// The search count is still 1, which shows the refusal came before any directory access.
		assertEquals(1, ldap.searches.size());
		try {
			// The proxy answers domain 8 with null, and the controller turns that into a
			// ServiceException.
			mvc.perform(post("/users/ldap/import").sessionAttr("username", "admin").contentType(MediaType.APPLICATION_JSON)
					.content("{\"domainId\":8}"));
			fail("no domain 8");
		} catch (Exception e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof ServiceException);
		}
	}

	@Test
	public void aDomainUserSignsInWithThePasswordTheDirectoryAcceptsWhileTheProgramHoldsHimActive() throws Exception {
		// The chain is controller, then authorization, then user service, then finder and DAO;
		// with no Spring context each link is set into its field by reflection.
		UserFinderImpl finder = new UserFinderImpl();
		finder.setDao(new UserDaoImpl());
		UserServiceImpl users = new UserServiceImpl();
		ReflectionTestUtils.setField(users, "userFinder", finder);
		ReflectionTestUtils.setField(users, "dao", new UserDaoImpl());
		UserAuthorizationImpl authorization = new UserAuthorizationImpl();
		ReflectionTestUtils.setField(authorization, "us", users);
		ReflectionTestUtils.setField(authorization, "ds", domains);
		AuthenticationController login = new AuthenticationController();
		ReflectionTestUtils.setField(login, "userAuthorization", authorization);
		// RestExceptionHandler turns a refused login into a response, so the refusals below come
		// back as status 500 instead of being thrown.
		MockMvc mvc = MockMvcBuilders.standaloneSetup(login).setControllerAdvice(new RestExceptionHandler()).build();
		// Points the engine at this schema, so the createUser call below writes into the tables
		// the user service reads.
		Shark.configure(TestSchema.sharkProperties(SCHEMA));
		Session session = sessionFactory.getCurrentSession();
		// All writes of this test happen in this thread-bound transaction, and the finally block
		// rolls them back.
		session.beginTransaction();
		// userService is also registered by name for code that looks it up; the registration
		// closes before the rollback.
		try (TestBeans withUsers = TestBeans.install("domainService", domains, "userService", users)) {
			MvcResult wrongPassword = signIn(mvc, "reader", "wrong");
			assertEquals(500, wrongPassword.getResponse().getStatus());
			// The body of a wrong-password refusal, kept to compare against the other refusals.
			String refusal = wrongPassword.getResponse().getContentAsString();
			// the directory accepts the reader, but the program holds no user firma/reader: refused as a wrong password is
			MvcResult notImported = signIn(mvc, "reader", "secret");
			// The directory accepts the password, but there is no program user yet, and the answer
			// is identical to the wrong-password one.
			assertEquals(refusal, notImported.getResponse().getContentAsString());
			assertEquals(null, notImported.getRequest().getSession().getAttribute("username"));

			// put in as the import does, through the engine's user store
			UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			// Group and user are created through the engine's store, with the user named as
			// domain, slash, login.
			uga.createGroup("firma", "firma");
			uga.createUser("firma", "firma/reader", "", "Czytelnik", "Katalogu", "reader@firma.pl");
			MvcResult imported = signIn(mvc, "reader", "secret");
			assertEquals(200, imported.getResponse().getStatus());
			// A successful sign-in stores the full domain/login name in the session as username.
			assertEquals("firma/reader", imported.getRequest().getSession().getAttribute("username"));

			User reader = users.getUser("firma/reader");
			reader.setActive(false);
			// Written in the same open transaction, so the next sign-in sees the user as inactive.
			users.updateUser(reader);
			MvcResult deactivated = signIn(mvc, "reader", "secret");
			assertEquals(refusal, deactivated.getResponse().getContentAsString());
			assertEquals(null, deactivated.getRequest().getSession().getAttribute("username"));
		} finally {
			session.getTransaction().rollback();
			// Empty properties take the engine off this schema for the tests that run later.
			Shark.configure(new Properties());
		}
	}

	/**
	 * Sends the form parameters the login endpoint reads; domainId 7 is the domain configured in
	 * setUp.
	 */
	private static MvcResult signIn(MockMvc mvc, String login, String password) throws Exception {
		return mvc.perform(post("/authentication/login").param("userName", login).param("password", password).param("domainId", "7"))
				.andReturn();
	}
}
