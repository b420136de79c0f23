package com.talrarex.struts.action;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.dialect.PostgreSQLDialect;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/** Shared set-up of the web tests: the users/rights schema, Struts mappings, logged-in requests, service stand-ins. */
final class WebFixtures {

	private WebFixtures() {
	}

	/** The program's users and rights tables in a schema of their own ("admin" is in Administrators, who hold "system"). */
	static void rightsSchema(String schema) throws Exception {
		TestSchema.create(schema, "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql");
		TestSchema.bindDataSource(schema);
		HibernateUtil.init(null, new PostgreSQLDialect(), DatabaseVendor.PostgreSQL, null);
	}

	/** As {@link #rightsSchema}, with Hibernate over the same schema for these entities (tables made by Hibernate). */
	static org.hibernate.SessionFactory rightsSchemaWithEntities(String schema, Class<?>... entities) throws Exception {
		rightsSchema(schema);
		org.hibernate.cfg.Configuration cfg = TestSchema.configuration(schema, "update", entities);
		return TestSchema.sessionFactory(cfg);
	}

	/** Gives a user the full right at a level (lower case, as the rights table keeps it). */
	static void grant(String schema, String user, String level) throws Exception {
		try (Connection c = DriverManager.getConnection(TestSchema.url(schema), TestSchema.USER, TestSchema.PASSWORD);
				Statement s = c.createStatement()) {
			s.execute("INSERT INTO pm_rights (is_resource_a_group, right_level, resource_id, right_type) VALUES (FALSE, '"
					+ level + "', '" + user + "', 0)");
		}
	}

	static ActionMapping mapping(String... forwards) {
		ActionMapping mapping = new ActionMapping();
		for (String f : forwards) {
			mapping.addForwardConfig(new ActionForward(f, "/" + f, false));
		}
		return mapping;
	}

	/** A request of a logged-in user (session attribute "username"); null user gives a request without a session. */
	static MockHttpServletRequest request(String user) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		if (user != null) {
			MockHttpSession session = new MockHttpSession();
			session.setAttribute("username", user);
			request.setSession(session);
		}
		return request;
	}

	@SuppressWarnings("unchecked")
	static <T> T stub(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(WebFixtures.class.getClassLoader(), new Class<?>[] { type }, handler);
	}
}
