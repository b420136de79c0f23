/*
 * Opens and deletes users' own search views through SearchAdvanceUserViewAction and
 * DeleteUserViewsAction on a schema built from the shark and rights scripts, with the view tables
 * created by Hibernate. Setup configures the engine and installs a transaction manager, a
 * null-returning UserSettingsService, a WebFragmentsManager over a context with two result-menu
 * items, and a SectionHolder. It then stores "My invoices" for "viewer" with two search variables.
 * Every test shares that view and the installed beans. The deletion tests add their own views in
 * separate sessions, so the shared view's two variables must still exist afterwards.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.TestSchema;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.hibernate.SpringOrThreadSessionContext;
import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.talrarex.util.ActivityVariable;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.plugin.framework.web.WebFragmentsManager;
import com.valdador.plugin.framework.web.support.MenuItem;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.web.ui.section.SectionHolder;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.search.SearchResultActionSection;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.orm.hibernate4.HibernateTransactionManager;

/** A user's own search view opened as the start page (SearchAdvanceUserViewAction with the view's id). */
public class SearchAdvanceUserViewDBTest {

	private static final String SCHEMA = "search_user_view_test";
	/**
	 * Closed in drop after the beans are removed, then the schema is dropped.
	 */
	private static SessionFactory sessionFactory;
	private static TestBeans beans;
	/**
	 * Id of "My invoices", read by open and by the deletion test's final check.
	 */
	private static String viewId;

	/** A result-menu action offered on process searches only. */
	public static class ExportProcesses implements MenuItem {
		public String getSection() { return "system.search.result.menu"; }
		public String getLabel() { return "Export"; }
		public String getLinkPath() { return "/export"; }
		public int getOrder() { return 1; }
		public String getIconName() { return null; }
		/**
		 * Only a SearchResultActionSection of type PROCESS qualifies, and any other context object
		 * returns false.
		 */
		public boolean meetsCondition(Object context) {
			return context instanceof SearchResultActionSection
					&& ((SearchResultActionSection) context).getType() == SearchResultActionSection.SearchType.PROCESS;
		}
	}

	@BeforeClass
	public static void create() throws Exception {
		TestSchema.create(SCHEMA, "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql");
		TestSchema.bindDataSource(SCHEMA);
		// "create" makes Hibernate build these tables, and the session context class lets
		// getCurrentSession work with the Spring transaction manager installed below.
		Configuration cfg = TestSchema.configuration(SCHEMA, "create", UserSearchViewTable.class,
				AdvanceSearchVariableTable.class, UserSearchViewProtectionTable.class, ProcessDefinition.class,
				OperationPanelParametersTable.class, OperationPanelTable.class, VariableDistinguishTable.class)
				.setProperty("hibernate.current_session_context_class", SpringOrThreadSessionContext.class.getName());
		sessionFactory = TestSchema.sessionFactory(cfg);
		Shark.configure(new Properties());
		HibernateTransactionManager tm = TestSchema.transactionManager(sessionFactory);
		StaticApplicationContext menus = new StaticApplicationContext();
		// Registered by class, so the context creates its own ExportProcesses instance.
		menus.registerSingleton("exportProcesses", ExportProcesses.class);
		// Same section and order but label "Accept" and the opposite condition, so on any context
		// exactly one of the two items applies.
		menus.getBeanFactory().registerSingleton("acceptTasks", new ExportProcesses() {
			public String getLabel() { return "Accept"; }
			public boolean meetsCondition(Object context) { return !super.meetsCondition(context); }
		});
		// The context must be refreshed before WebFragmentsManager can look up its beans.
		menus.refresh();
		// Name/value pairs installed as beans until drop closes them.
		beans = TestBeans.install("transactionManager", tm,
				"userSettingsService", Proxy.newProxyInstance(UserSettingsService.class.getClassLoader(),
						new Class<?>[] { UserSettingsService.class }, (proxy, method, args) -> null),
				"webFragmentsManager", new WebFragmentsManager(menus,
						new PluginFramework(Files.createTempDirectory("plugins").toFile())),
				"sectionHolder", new SectionHolder());

		Session s = sessionFactory.openSession();
		s.beginTransaction();
		UserSearchViewTable view = new UserSearchViewTable("My invoices", "", "private", "advanceSearch", "viewer", null);
		// Flags are stored as text, and "true" comes back as the request attribute "TRUE".
		view.setShowFormOnResult("true");
		view.setShowSearchResultOnResult("false");
		s.save(view);
		viewId = view.getId().toString();
		// Value "inv", order "1" and "on" mark procName as active. The taskName row has an empty
		// flag, so only procName reaches variableList.
		s.save(new AdvanceSearchVariableTable(viewId, "procName", "inv", "", "", "1", "on", ""));
		s.save(new AdvanceSearchVariableTable(viewId, "taskName", "", "", "", "2", "", ""));
		s.getTransaction().commit();
		s.close();
	}

	@AfterClass
	public static void drop() throws Exception {
		if (beans != null) {
			beans.close();
		}
		if (sessionFactory != null) {
			sessionFactory.close();
		}
		TestSchema.drop(SCHEMA);
	}

	/**
	 * Session and request share one MockServletContext, so the action sees a single context
	 * through either.
	 */
	private static MockHttpServletRequest request(String username) {
		MockServletContext context = new MockServletContext();
		MockHttpSession session = new MockHttpSession(context);
		session.setAttribute("username", username);
		MockHttpServletRequest request = new MockHttpServletRequest(context);
		request.setSession(session);
		return request;
	}

	private static ActionForward open(MockHttpServletRequest request) throws Exception {
		SearchAdvanceUserViewAction action = new SearchAdvanceUserViewAction();
		// The view id is put straight into the action's field instead of a request parameter.
		action.m_sViewId = viewId;
		ActionMapping mapping = new ActionMapping();
		// "welcome" is offered as well, so a not-logged-in branch would be visible as a different
		// forward.
		for (String f : new String[] { "showResult", "showSearchForm", "showErrorMessage", "welcome" }) {
			mapping.addForwardConfig(new ActionForward(f, "/" + f, false));
		}
		return action.execute(mapping, null, request, new MockHttpServletResponse());
	}

	@Test
	public void theOwnerSeesTheViewsActiveFieldsAndTheProcessResultMenu() throws Exception {
		MockHttpServletRequest request = request("viewer");
		assertEquals("showResult", open(request).getName());
		assertEquals("My invoices", request.getAttribute("viewName"));
		assertEquals("TRUE", request.getAttribute("showForm"));
		List<?> fields = (List<?>) request.getAttribute("variableList");
		assertEquals(1, fields.size());
		assertEquals("procName", ((ActivityVariable) fields.get(0)).getM_sVariableName());
		List<?> menu = (List<?>) request.getAttribute("menu");
		// Only "Export" is listed, so the action asks for a PROCESS search section and the negated
		// "Accept" item drops out.
		assertEquals(1, menu.size());
		assertEquals("Export", ((MenuItem) menu.get(0)).getLabel());
	}

	@Test
	public void aDeletedViewTakesItsSharesAndVariablesAlong() throws Exception {
		Session s = sessionFactory.openSession();
		s.beginTransaction();
		UserSearchViewTable view = new UserSearchViewTable("Old", "", "private", "advanceSearch", "viewer", null);
		s.save(view);
		String id = view.getId().toString();
		s.save(new AdvanceSearchVariableTable(id, "procName", "", "", "", "1", "on", ""));
		UserSearchViewProtectionTable share = new UserSearchViewProtectionTable();
		share.setViewId(view.getId());
		share.setShareUserId("intruder");
		// A share to another user, so the test can show that shares go with the view.
		s.save(share);
		s.getTransaction().commit();
		s.close();
		MockHttpServletRequest request = request("viewer");
		request.setParameter("viewId", id);
		ActionMapping mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward("showUserViews", "/showUserViews", false));
		assertEquals("showUserViews", new DeleteUserViewsAction().execute(mapping, null, request, new MockHttpServletResponse()).getName());
		// Only "My invoices" remains among viewer's views. The view named "Kept" in another test
		// belongs to "owner" and is not counted.
		assertEquals(1, ((List<?>) request.getAttribute("alUserViews")).size());
		DBManagement dbm = new DBManagement();
		assertEquals(0, dbm.GetAllAdvanceSearchVariableInView(id).size());
		assertEquals(0, dbm.getUserSearchViewProtection(id).size());
		// Deleting one view leaves the shared view's two variables in place.
		assertEquals(2, dbm.GetAllAdvanceSearchVariableInView(viewId).size());
	}

	@Test
	public void anotherUsersViewIsNotDeleted() throws Exception {
		Session s = sessionFactory.openSession();
		s.beginTransaction();
		UserSearchViewTable view = new UserSearchViewTable("Kept", "", "private", "advanceSearch", "owner", null);
		s.save(view);
		s.getTransaction().commit();
		s.close();
		MockHttpServletRequest request = request("intruder");
		request.setParameter("viewId", view.getId().toString());
		ActionMapping mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward("showUserViews", "/showUserViews", false));
		mapping.addForwardConfig(new ActionForward("welcome", "/welcome", false));
		// A user who does not own the view is sent to "welcome", and the row is still there.
		assertEquals("welcome", new DeleteUserViewsAction().execute(mapping, null, request, new MockHttpServletResponse()).getName());
		assertEquals("Kept", new DBManagement().getUserSearchView(view.getId().toString()).getViewName());
	}

	@Test
	public void anotherUsersPrivateViewIsRefused() throws Exception {
		MockHttpServletRequest request = request("intruder");
		assertEquals("showErrorMessage", open(request).getName());
		// On refusal the view id is not passed on to the page.
		assertEquals(null, request.getAttribute("viewId"));
	}
}
