/*
 * Builds a Hibernate session factory over a fresh PostgreSQL schema for the core entities and
 * hands it to HibernateUtil. Each test then works in a transaction on HibernateUtil's session that
 * is rolled back afterwards. The delegation test saves rows through that session and queries them
 * through SubstitutionServiceImpl. The service gets a proxy UserFinder, so turning user names into
 * users needs no user table.
 */
package com.talrarex.database;

import static org.junit.Assert.assertEquals;

import com.talrarex.CUF.database.externalDBConf.ExternalDBConf;
import com.talrarex.CUF.database.formTemplate.FormTemplate;
import com.talrarex.CUF.database.queryDataChooser.QueryDataChooser;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.substitution.SubstitutionServiceImpl;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The core tables as entities in the program's PostgreSQL (the database .ci/run starts), in a
 * schema of their own that the test drops again: the mappings build, and the program's own
 * queries on delegations find what their property names say.
 */
public class CoreUtilEntitiesDBTest {

	private static final String SCHEMA = "test_core_util";
	/**
	 * Milliseconds in a day: 24 * 3600 * 1000 = 86,400,000, kept long by the L suffix.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	private static SessionFactory sessionFactory;
	private Session session;

	@BeforeClass
	public static void connect() throws Exception {
		// If PostgreSQL cannot be reached, create skips the class through an assumption, so
		// sessionFactory stays null, which drop checks.
		TestSchema.create(SCHEMA);
		// With "create", Hibernate makes the tables of the listed entities when the factory is
		// built.
		Configuration cfg = TestSchema.configuration(SCHEMA, "create", UserDelegationsTable.class, AdvanceSearchVariableTable.class,
				UserSearchViewTable.class, UserSearchViewProtectionTable.class, DomainTable.class,
				DocumentTemplateTable.class, FormTemplate.class, QueryDataChooser.class,
				ExternalDBConf.class);
		// The factory is also handed to HibernateUtil, so HibernateUtil.getSession in begin works
		// on this schema.
		sessionFactory = TestSchema.sessionFactory(cfg);
	}

	@AfterClass
	public static void drop() throws Exception {
		if (sessionFactory == null) {
			return;
		}
		// The factory is closed before its schema is dropped.
		sessionFactory.close();
		TestSchema.drop(SCHEMA);
	}

	@Before
	public void begin() {
		session = HibernateUtil.getSession();
		session.beginTransaction();
	}

	@After
	public void rollback() {
		// Rolling back removes the rows a test saved, so each test starts from empty tables.
		session.getTransaction().rollback();
	}

	@Test
	public void substitutesAreTheDelegationsInForceForTheProcess() throws Exception {
		long now = System.currentTimeMillis();
		// Of the five rows, the assertion below expects only "open" (process "*", zero times) and
		// "current" (a window around now). "ended" closed a day ago, "other" is for "order", and
		// "derived" differs by its first argument 7L.
		session.save(new UserDelegationsTable(0L, "*", "p", "anna", "open", 0, 0, "TRUE"));
		session.save(new UserDelegationsTable(0L, "invoice", "p", "anna", "current", now - DAY, now + DAY, "TRUE"));
		session.save(new UserDelegationsTable(0L, "invoice", "p", "anna", "ended", now - 2 * DAY, now - DAY, "TRUE"));
		session.save(new UserDelegationsTable(0L, "order", "p", "anna", "other", now - DAY, now + DAY, "TRUE"));
		session.save(new UserDelegationsTable(7L, "invoice", "p", "anna", "derived", 0, 0, "TRUE"));
		// Flushing writes the rows so the service's queries can see them.
		session.flush();

		List<String> names = new ArrayList<String>();
		for (User u : substitutionService().getSubstituteUsersForProcessType("anna", "invoice")) {
			names.add(u.getUserName());
		}
		// Sorted so the check does not depend on query order: "current" sorts before "open".
		java.util.Collections.sort(names);
		assertEquals(java.util.Arrays.asList("current", "open"), names);

		substitutionService().transferSubstitute("open", "bob");
		// Clearing drops the entities the session still holds, so the count reflects only what is
		// in the database.
		session.clear();
		// The HQL names the entity property SDelegatedUser; count(*) yields a Long, hence 1L.
		assertEquals(1L, session.createQuery("select count(*) from UserDelegationsTable where SDelegatedUser = 'bob'")
				.uniqueResult());
	}

	private static SubstitutionServiceImpl substitutionService() throws Exception {
		UserFinder finder = (UserFinder) Proxy.newProxyInstance(UserFinder.class.getClassLoader(),
				new Class<?>[] { UserFinder.class }, (proxy, method, args) -> {
					// findByUserName returns a new User carrying only the name asked for.
					if (method.getName().equals("findByUserName")) {
						User user = new User();
						user.setUserName((String) args[0]);
						return user;
					}
					// Any other finder method fails at once, so an unexpected call shows up in the
					// test.
					throw new UnsupportedOperationException(method.getName());
				});
		SubstitutionServiceImpl service = new SubstitutionServiceImpl();
		// The finder is written into the declared field userFinder by reflection, so renaming that
		// field makes this throw NoSuchFieldException.
		Field field = SubstitutionServiceImpl.class.getDeclaredField("userFinder");
		field.setAccessible(true);
		field.set(service, finder);
		return service;
	}
}
