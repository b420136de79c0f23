/*
 * Builds a test schema with Hibernate and saves four users, one of them in two groups. It installs
 * a UserFinder proxy that runs each DetachedCriteria from UserChooser on a fresh session. The
 * tests call getDataChooserResult and getDataChooserResultSize with a criteria map holding the
 * typed text and a keys map holding excludedUsers or excludedGroups. drop closes the beans and
 * session factory and removes the schema.
 */
package com.valdador.cuf.form.datachooser;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.database.TestSchema;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.TestBeans;

/**
 * The users data chooser as a form's chooser calls it: the typed text filters first and last name
 * together, the chooser's custom keys leave users out, the rows are sorted by the reverse name, and
 * the size counts all matches. The finder runs the chooser's criteria on the program's database.
 */
public class UserChooserDBTest {

	private static final String SCHEMA = "test_h006_userchooser";
	private static SessionFactory sessionFactory;
	private static TestBeans beans;

	@BeforeClass
	public static void create() throws Exception {
		TestSchema.create(SCHEMA);
		// Maps the user entity together with the group, domain and structure entities it is tied
		// to.
		sessionFactory = TestSchema.configuration(SCHEMA, "create", User.class,
				com.valdador.pwfl.administration.user.UserGroup.class, com.valdador.pwfl.administration.user.Domain.class,
				com.valdador.pwfl.administration.structure.Position.class,
				com.valdador.pwfl.administration.structure.OrganizationalUnit.class,
				com.valdador.pwfl.administration.structure.Role.class).buildSessionFactory();
		Session s = sessionFactory.openSession();
		try {
			s.beginTransaction();
			s.save(new User("anowak", "Anna", "Nowak", "anna@example.com"));
			s.save(new User("znowacki", "Zenon", "Nowacki", "zenon@example.com"));
			s.save(new User("pnowicki", "Piotr", "Nowicki", "piotr@example.com"));
			User jan = new User("jkowalski", "Jan", "Kowalski", "jan@example.com");
			// Each group is saved before the user that joins it, so the membership refers to
			// stored rows.
			for (String group : new String[] { "Kadry", "Zarzad" }) {
				com.valdador.pwfl.administration.user.UserGroup g = new com.valdador.pwfl.administration.user.UserGroup(group);
				s.save(g);
				jan.addGroup(g);
			}
			s.save(jan);
			s.getTransaction().commit();
		} finally {
			s.close();
		}
		// findByCriteria takes the criteria, first row and row count. count turns the same
		// criteria into countDistinct("id"); setProjection changes the passed DetachedCriteria
		// itself. Any other method throws.
		UserFinder finder = (UserFinder) Proxy.newProxyInstance(UserFinder.class.getClassLoader(), new Class<?>[] { UserFinder.class },
				(proxy, method, args) -> {
					// One session per call, closed in finally; results are read before the close.
					Session session = sessionFactory.openSession();
					try {
						DetachedCriteria dc = (DetachedCriteria) args[0];
						if (method.getName().equals("findByCriteria")) {
							return dc.getExecutableCriteria(session).setFirstResult((Integer) args[1]).setMaxResults((Integer) args[2]).list();
						}
						if (method.getName().equals("count")) {
							return ((Number) dc.setProjection(Projections.countDistinct("id")).getExecutableCriteria(session).uniqueResult()).longValue();
						}
						throw new UnsupportedOperationException(method.getName());
					} finally {
						session.close();
					}
				});
		beans = TestBeans.install("userFinder", finder);
	}

	@AfterClass
	public static void drop() throws Exception {
		// Null checks let drop still remove the schema when create failed part way.
		if (beans != null) {
			beans.close();
		}
		if (sessionFactory != null) {
			sessionFactory.close();
		}
		TestSchema.drop(SCHEMA);
	}

	@Test
	public void typedTextFiltersFullNameLeavesOutExcludedUsersAndSortsByReverseName() {
		Map<String, String> criteria = new HashMap<>();
		// "nOW" matches Nowak, Nowacki and Nowicki only if case is ignored. Kowalski does not
		// contain it, and pnowicki is excluded, leaving two rows.
		criteria.put("GetDataChooserContentServlet_parameter_query", "nOW");
		Map<String, String> keys = new HashMap<>();
		keys.put("excludedUsers", "pnowicki");
		UserChooser chooser = new UserChooser();
		// Sorted by reverse name, "Nowacki Zenon" comes before "Nowak Anna" because c sorts before
		// k.
		List<Map<String, String>> rows = chooser.getDataChooserResult(0, 10, "reverseName", "asc", criteria, keys);
		assertEquals(2, rows.size());
		assertEquals("znowacki", rows.get(0).get("userName"));
		assertEquals("Nowacki Zenon", rows.get(0).get("reverseName"));
		assertEquals("anowak", rows.get(1).get("userName"));
		assertEquals(2, chooser.getDataChooserResultSize(criteria, keys));

		// Starting at row 1 skips Zenon and leaves only Anna.
		assertEquals(1, chooser.getDataChooserResult(1, 10, "reverseName", "asc", criteria, keys).size());
	}

	@Test
	public void theSizeCountsItsOwnCriteriaAndLeavesOutUsersOfAnExcludedGroup() {
		Map<String, String> none = new HashMap<>();
		UserChooser chooser = new UserChooser();
		// The earlier result call with the typed text must not narrow the later size call, which
		// has empty criteria and counts all four users.
		chooser.getDataChooserResult(0, 10, null, null, java.util.Collections.singletonMap("GetDataChooserContentServlet_parameter_query", "nOW"), none);
		assertEquals(4, chooser.getDataChooserResultSize(none, none));
		// Excluding the group Kadry drops jan, its only member, leaving three.
		assertEquals(3, chooser.getDataChooserResultSize(none, java.util.Collections.singletonMap("excludedGroups", "Kadry")));
	}
}
