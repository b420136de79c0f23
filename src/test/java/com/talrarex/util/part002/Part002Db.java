package com.talrarex.util.part002;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.SpringOrThreadSessionContext;
import com.valdador.pwfl.util.TestBeans;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.ActionMapping;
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
 * The program as the 002 actions' tests need it: a schema of their own as the data source, Hibernate over the
 * given entities and mapping files with the program's transaction manager, the engine stand-in, and the request
 * of a logged-in user.
 */
public final class Part002Db implements AutoCloseable {

	public final String schema;
	public final SessionFactory sessionFactory;
	private final TestBeans beans;

	private Part002Db(String schema, SessionFactory sessionFactory, TestBeans beans) {
		this.schema = schema;
		this.sessionFactory = sessionFactory;
		this.beans = beans;
	}

	/**
	 * Entities are classes; mapping files are "hbm/…" resources; SQL files are run first; beans (name, bean, …) join
	 * the transaction manager in the program's Spring context.
	 */
	public static Part002Db start(String schema, Class<?>[] entities, String[] mappings, String[] sqlFiles, Object... beans)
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
		return new Part002Db(schema, sf, TestBeans.install(all));
	}

	public static MockHttpServletRequest request(String username) {
		MockServletContext context = new MockServletContext();
		MockHttpSession session = new MockHttpSession(context);
		session.setAttribute("username", username);
		MockHttpServletRequest request = new MockHttpServletRequest(context);
		request.setSession(session);
		return request;
	}

	public static ActionMapping mapping(String... forwards) {
		ActionMapping mapping = new ActionMapping();
		for (String f : forwards) {
			mapping.addForwardConfig(new ActionForward(f, "/" + f, false));
		}
		return mapping;
	}

	/** The struts-config files that web.xml gives the Struts servlet. */
	static String strutsConfig() throws Exception {
		String webXml = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/web.xml")), StandardCharsets.UTF_8);
		Matcher config = Pattern.compile("<param-name>config</param-name>\\s*<param-value>([^<]+)</param-value>").matcher(webXml);
		config.find();
		return config.group(1);
	}

	/** The program's Struts servlet over src/main/webapp with the struts-config files that web.xml gives it. */
	public static ActionServlet struts() throws Exception {
		MockServletConfig servletConfig = new MockServletConfig(new MockServletContext("src/main/webapp", new FileSystemResourceLoader()), "action");
		servletConfig.addInitParameter("config", strutsConfig());
		ActionServlet servlet = new ActionServlet();
		servlet.init(servletConfig);
		return servlet;
	}

	/** The request for the path (e.g. "/ChangeUser.do") through the Struts servlet; the view it was forwarded to. */
	public static String forward(ActionServlet struts, String path, MockHttpServletRequest request) throws Exception {
		request.setMethod("POST");
		request.setServletPath(path);
		MockHttpServletResponse response = new MockHttpServletResponse();
		struts.service(request, response);
		return response.getForwardedUrl();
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

	@Override
	public void close() throws Exception {
		beans.close();
		sessionFactory.close();
		TestSchema.drop(schema);
	}
}
