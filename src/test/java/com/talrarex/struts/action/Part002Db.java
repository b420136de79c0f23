package com.talrarex.struts.action;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.SpringOrThreadSessionContext;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.util.TestBeans;

import java.util.Properties;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.PostgreSQLDialect;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.orm.hibernate4.HibernateTransactionManager;

/**
 * The program as the 002 actions' tests need it: a schema of their own as the data source, Hibernate over the
 * given entities and mapping files with the program's transaction manager, the engine stand-in, and the request
 * of a logged-in user.
 */
final class Part002Db implements AutoCloseable {

	final String schema;
	final SessionFactory sessionFactory;
	private final TestBeans beans;

	private Part002Db(String schema, SessionFactory sessionFactory, TestBeans beans) {
		this.schema = schema;
		this.sessionFactory = sessionFactory;
		this.beans = beans;
	}

	/** Entities are classes; mapping files are "hbm/…" resources; SQL files are run first. */
	static Part002Db start(String schema, Class<?>[] entities, String[] mappings, String... sqlFiles) throws Exception {
		TestSchema.create(schema, sqlFiles);
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setUrl(TestSchema.url(schema));
		ds.setUser(TestSchema.USER);
		ds.setPassword(TestSchema.PASSWORD);
		DataSourceFactory.bindDataSource(ds);
		Configuration cfg = TestSchema.configuration(schema, "update", entities)
				.setProperty("hibernate.current_session_context_class", SpringOrThreadSessionContext.class.getName());
		for (String mapping : mappings) {
			cfg.addResource(mapping);
		}
		SessionFactory sf = cfg.buildSessionFactory();
		HibernateUtil.init(sf, new PostgreSQLDialect(), DatabaseVendor.PostgreSQL, cfg);
		HibernateTransactionManager tm = new HibernateTransactionManager();
		tm.setAutodetectDataSource(false);
		tm.setSessionFactory(sf);
		tm.afterPropertiesSet();
		Shark.configure(new Properties());
		return new Part002Db(schema, sf, TestBeans.install("transactionManager", tm));
	}

	static MockHttpServletRequest request(String username) {
		MockServletContext context = new MockServletContext();
		MockHttpSession session = new MockHttpSession(context);
		session.setAttribute("username", username);
		MockHttpServletRequest request = new MockHttpServletRequest(context);
		request.setSession(session);
		return request;
	}

	static ActionMapping mapping(String... forwards) {
		ActionMapping mapping = new ActionMapping();
		for (String f : forwards) {
			mapping.addForwardConfig(new ActionForward(f, "/" + f, false));
		}
		return mapping;
	}

	@Override
	public void close() throws Exception {
		beans.close();
		sessionFactory.close();
		TestSchema.drop(schema);
	}
}
