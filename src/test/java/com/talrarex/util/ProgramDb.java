package com.talrarex.util;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.SpringOrThreadSessionContext;
import com.valdador.pwfl.util.TestBeans;

import java.util.Properties;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.enhydra.shark.Shark;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.orm.hibernate4.HibernateTransactionManager;

/**
 * The program as the actions' tests need it: a schema of their own as the data source, Hibernate over the
 * given entities and mapping files with the program's transaction manager, the engine stand-in, and the request
 * of a logged-in user.
 */
public final class ProgramDb implements AutoCloseable {

	public final String schema;
	public final SessionFactory sessionFactory;
	private final TestBeans beans;

	private ProgramDb(String schema, SessionFactory sessionFactory, TestBeans beans) {
		this.schema = schema;
		this.sessionFactory = sessionFactory;
		this.beans = beans;
	}

	/**
	 * Entities are classes; mapping files are "hbm/…" resources; SQL files are run first; beans (name, bean, …) join
	 * the transaction manager in the program's Spring context.
	 */
	public static ProgramDb start(String schema, Class<?>[] entities, String[] mappings, String[] sqlFiles, Object... beans)
			throws Exception {
		TestSchema.create(schema, sqlFiles);
		TestSchema.bindDataSource(schema);
		Configuration cfg = TestSchema.configuration(schema, "create", entities)
				.setProperty("hibernate.current_session_context_class", SpringOrThreadSessionContext.class.getName());
		for (String mapping : mappings) {
			cfg.addResource(mapping);
		}
		SessionFactory sf = TestSchema.sessionFactory(cfg);
		HibernateTransactionManager tm = TestSchema.transactionManager(sf);
		Shark.configure(new Properties());
		Object[] all = new Object[beans.length + 2];
		all[0] = "transactionManager";
		all[1] = tm;
		System.arraycopy(beans, 0, all, 2, beans.length);
		return new ProgramDb(schema, sf, TestBeans.install(all));
	}

	public static MockHttpServletRequest request(String username) {
		MockServletContext context = new MockServletContext();
		MockHttpSession session = new MockHttpSession(context);
		session.setAttribute("username", username);
		MockHttpServletRequest request = new MockHttpServletRequest(context);
		request.setSession(session);
		return request;
	}

	private static ActionServlet struts;

	/**
	 * Runs the request through web.xml's Struts servlet ("action", with the config files web.xml gives it) at the path
	 * (e.g. /AcceptActivity.do): its form beans, form population and action mappings.
	 */
	public static MockHttpServletResponse struts(String path, MockHttpServletRequest request) throws Exception {
		if (struts == null) {
			MockServletConfig config = new MockServletConfig(new MockServletContext("src/main/webapp", new FileSystemResourceLoader()), "action");
			config.addInitParameter("config", com.valdador.pwfl.util.WebXml.servletInitParameter("action", "config"));
			struts = new ActionServlet();
			struts.init(config);
		}
		request.setMethod("POST");
		request.setRequestURI(path);
		request.setServletPath(path);
		MockHttpServletResponse response = new MockHttpServletResponse();
		struts.service(request, response);
		return response;
	}

	public static ActionMapping mapping(String... forwards) {
		ActionMapping mapping = new ActionMapping();
		for (String f : forwards) {
			mapping.addForwardConfig(new ActionForward(f, "/" + f, false));
		}
		return mapping;
	}

	/** Stores the entity in a transaction of its own; its id. */
	public Object save(Object entity) {
		org.hibernate.Session s = sessionFactory.openSession();
		try {
			s.beginTransaction();
			Object id = s.save(entity);
			s.getTransaction().commit();
			return id;
		} finally {
			s.close();
		}
	}

	/** Every stored entity of the type. */
	@SuppressWarnings("unchecked")
	public <T> java.util.List<T> all(Class<T> type) {
		org.hibernate.Session s = sessionFactory.openSession();
		try {
			return s.createCriteria(type).list();
		} finally {
			s.close();
		}
	}

	/** A proxy of the interface that answers null (false, 0, an empty list) to every call: a service the job reaches but does not use. */
	public static <T> T idle(Class<T> type) {
		return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getReturnType() == java.util.List.class ? new java.util.ArrayList<Object>()
						: method.getReturnType() == boolean.class ? Boolean.FALSE
						: method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? 0 : null));
	}

	/** The service as the program's Spring context gives it: each call in a transaction of its transaction manager (its @Transactional). */
	public static <T> T inTransaction(Class<T> type, T target) {
		return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> new org.springframework.transaction.support.TransactionTemplate(
						(org.springframework.transaction.PlatformTransactionManager) com.valdador.pwfl.util.SpringContext.getBean("transactionManager"))
						.execute(status -> {
							try {
								return method.invoke(target, args);
							} catch (ReflectiveOperationException e) {
								throw new IllegalStateException(e.getCause());
							}
						})));
	}

	@Override
	public void close() throws Exception {
		beans.close();
		sessionFactory.close();
		TestSchema.drop(schema);
	}
}
