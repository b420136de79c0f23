package com.valdador.cuf.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import com.talrarex.CUF.util.extension.CUFHibernateUtil;
import com.talrarex.servlet.extension.SAPContentServerDBTest;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.WebXml;

/**
 * On the started program: a data chooser's page from start without a limit through the chooser servlet of web.xml,
 * and the delete of a categorized form template (DELETE /api/cuf/form/templates/…/{category}/{templateName}) through the dispatcher.
 */
public class ChooserPageTemplateDeleteDBTest {

	private static final String SCHEMA = "test_h_chooser_templates";

	private static XmlWebApplicationContext context;
	private static ApplicationContext previous;
	private static DispatcherServlet dispatcher;
	private static java.lang.reflect.Field configured;

	@BeforeClass
	public static void start() throws Exception {
		previous = SpringContext.getInstance();
		context = SAPContentServerDBTest.startProgram(SCHEMA);
		context.getServletContext().setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
		CUFHibernateUtil.initSessionFactory();
		dispatcher = new DispatcherServlet();
		dispatcher.setContextConfigLocation("/WEB-INF/spring-servlet.xml");
		dispatcher.init(new MockServletConfig(context.getServletContext(), "spring"));
		configured = com.talrarex.util.PlusWorkflow.class.getDeclaredField("systemConfigured");
		configured.setAccessible(true);
		configured.set(null, true);
	}

	@AfterClass
	public static void stop() throws Exception {
		configured.set(null, false);
		if (dispatcher != null) {
			dispatcher.destroy();
		}
		CUFHibernateUtil.initSessionFactory();
		SAPContentServerDBTest.stopProgram(context, previous, SCHEMA);
	}

	private static MockHttpServletResponse api(String method, String path, String json, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(context.getServletContext(), method, "/api" + path);
		request.setServletPath("/api");
		request.setPathInfo(path);
		request.getSession().setAttribute("username", "admin");
		for (int i = 0; i < params.length; i += 2) {
			request.setParameter(params[i], params[i + 1]);
		}
		if (json != null) {
			request.setContentType("application/json");
			request.setContent(json.getBytes(StandardCharsets.UTF_8));
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		dispatcher.service(request, response);
		return response;
	}

	@Test
	public void aChooserPageFromStartWithoutALimitHasTheRowsAfterTheFirst() throws Exception {
		try (Connection c = DataSourceFactory.getDataSource().getConnection(); Statement s = c.createStatement()) {
			s.execute("insert into vt_tables (id, row_count) values ('tab_kp_typy_dokumentow', 3)");
			s.execute("insert into vt_columns (table_id, id, position) values ('tab_kp_typy_dokumentow', 'lp', 0), ('tab_kp_typy_dokumentow', 'typ_dokumentu', 1)");
			String[] types = { "faktura", "umowa", "pismo" };
			for (int r = 0; r < types.length; r++) {
				s.execute("insert into vt_values values ('tab_kp_typy_dokumentow', " + r + ", 'lp', '" + (r + 1) + "'), "
						+ "('tab_kp_typy_dokumentow', " + r + ", 'typ_dokumentu', '" + types[r] + "')");
			}
		}
		String url = "/com.talrarex.servlet.GetDataChooserContentServlet.customServlet";
		MockHttpServletRequest request = new MockHttpServletRequest("GET", url);
		request.setParameter("className", "com.talrarex.util.extension.procesKorespondencjiPrzychodzacej.DC_typ_dokumentu_pkp");
		request.setParameter("start", "1");
		MockHttpServletResponse response = new MockHttpServletResponse();
		WebXml.servlet(url).service(request, response);
		JSONObject answer = new JSONObject(response.getContentAsString());
		assertEquals(answer.toString(), "[{\"typ_dokumentu\":\"umowa\"},{\"typ_dokumentu\":\"pismo\"}]", answer.getJSONArray("results").toString());
	}

	@Test
	public void twoCategorizedTemplatesAreDeletedThroughTheRouteAndAThirdStays() throws Exception {
		for (String name : new String[] { "a", "b", "c" }) {
			MockHttpServletResponse saved = api("POST", "/cuf/form/templates", "{\"name\":\"" + name
					+ "\",\"category\":\"kat\",\"processType\":\"sample_process\",\"activityType\":\"review\"}");
			assertEquals(saved.getContentAsString(), 201, saved.getStatus());
		}
		for (String name : new String[] { "a", "b" }) {
			assertEquals(204, api("DELETE", "/cuf/form/templates/sample_process/review/admin/kat/" + name, null).getStatus());
		}
		String left = api("GET", "/cuf/form/templates/query", null, "user", "admin", "category", "kat").getContentAsString();
		assertTrue(left, left.contains("\"name\":\"c\"") && !left.contains("\"name\":\"a\"") && !left.contains("\"name\":\"b\""));
	}
}
