/*
 * Creates a schema with only `ActivityStatus` mapped and configures the engine with empty
 * properties once for the class. Each test starts its own sample_process as "starter", so
 * processes from earlier tests are still there. Tests either call an action's `execute` with a
 * local mapping or run a full Struts dispatch through `ProgramDb.struts` and check the forwarded
 * JSP. The "userSettingsService" and "moduleAccessor" beans are installed only for the duration of
 * a test. The module accessor reads an empty plugins folder.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.util.TestBeans;

import com.talrarex.database.TestSchema;
import com.talrarex.database.workflow.activities.ActivityStatus;
import com.talrarex.util.ProgramDb;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

/** The start page a user gets after logging in (ShowUserDefaultView.do), on the engine stand-in's sample process. */
public class StartPageActionsTest {

	/**
	 * A new folder per test, so the plugins folder each test creates is empty.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();


	private static final String SCHEMA = "start_page_test";
	private static SessionFactory sessionFactory;

	@BeforeClass
	public static void setUp() throws Exception {
		// The schema is created and bound as a data source before the configuration is built on
		// it. The session factory is kept only so `dropSchema` can close it.
		TestSchema.create(SCHEMA);
		TestSchema.bindDataSource(SCHEMA);
		Configuration cfg = TestSchema.configuration(SCHEMA, "create", ActivityStatus.class);
		sessionFactory = TestSchema.sessionFactory(cfg);
		Shark.configure(new Properties());
	}

	private static WfProcess startSample() throws Exception {
		// The transaction is released in `finally` even if connecting, creating or committing
		// fails.
		SharkTransaction t = Shark.getInstance().createTransaction();
		try {
			SharkConnection c = Shark.getInstance().getSharkConnection();
			c.connect(t, "starter", "", "PlusWorkflow", null);
			WfProcess process = c.createProcess(t, "sample", "sample_process");
			process.start(t);
			t.commit();
			return process;
		} finally {
			t.release();
		}
	}

	@AfterClass
	public static void dropSchema() throws Exception {
		// Closing the factory is skipped if setup failed, but the schema is dropped in either
		// case.
		if (sessionFactory != null) {
			sessionFactory.close();
		}
		TestSchema.drop(SCHEMA);
	}

	/**
	 * Each name becomes a forward to "/name" without redirect, so an action can only return one of
	 * the names given.
	 */
	private static ActionMapping mapping(String... forwards) {
		ActionMapping mapping = new ActionMapping();
		for (String f : forwards) {
			mapping.addForwardConfig(new ActionForward(f, "/" + f, false));
		}
		return mapping;
	}

	/**
	 * Every call through the proxy, whatever the method, is logged as "first:second" argument into
	 * `asked` and answered with `defaultView`. Calls are therefore expected to pass at least two
	 * arguments.
	 */
	private static UserSettingsService settings(String defaultView, List<String> asked) {
		return (UserSettingsService) Proxy.newProxyInstance(StartPageActionsTest.class.getClassLoader(),
				new Class<?>[] { UserSettingsService.class }, (proxy, method, args) -> {
					asked.add(args[0] + ":" + args[1]);
					return defaultView;
				});
	}

	/**
	 * The servlet context names "admin" as the engine administrator, and the session carries the
	 * logged-in user's name.
	 */
	private static MockHttpServletRequest request(String username) {
		MockServletContext context = new MockServletContext();
		context.addInitParameter("Shark_admin_username", "admin");
		MockHttpSession session = new MockHttpSession(context);
		session.setAttribute("username", username);
		MockHttpServletRequest request = new MockHttpServletRequest(context);
		request.setSession(session);
		return request;
	}

	/** The task form's values posted to /AcceptActivity.do as its form bean takes them (lines[i].varName, lines[i].varValue). */
	private static MockHttpServletRequest accept(WfProcess process, WfActivity activity) throws Exception {
		// The post is always made as "starter", the user who started the process.
		MockHttpServletRequest request = request("starter");
		request.setParameter("processId", process.key());
		request.setParameter("activityId", activity.key());
		request.setParameter("lines[0].varName", "decision");
		request.setParameter("lines[0].varValue", "reject");
		request.setParameter("lines[1].varName", "comment");
		request.setParameter("lines[1].varValue", "no number");
		return request;
	}

	@Test
	public void acceptedTaskIsClosedWithThePostedValuesAndTheUserGoesOn() throws Exception {
		WfProcess process = startSample();
		// The first open activity of the new process is the task that is accepted.
		WfActivity review = process.get_activities_in_state("open").get_next_n_sequence(0)[0];
		try (TestBeans beans = TestBeans.install("userSettingsService", settings(null, new ArrayList<String>()),
				"moduleAccessor", new ModuleAccessor(new PluginFramework(tmp.newFolder("plugins"))))) {
			MockHttpServletRequest request = accept(process, review);
			// Runs the full Struts configuration, so the posted lines are bound to the action's
			// form bean.
			MockHttpServletResponse response = ProgramDb.struts("/AcceptActivity.do", request);
			assertEquals(null, request.getAttribute("message"));
			assertEquals(Boolean.TRUE, request.getAttribute("auditSuccess"));
			// Only the prefix is checked, since a closed state can carry a suffix.
			assertTrue(review.state().startsWith("closed"));
			assertEquals("reject", process.process_context().get("decision"));
			assertEquals("no number", process.process_context().get("comment"));
			// decision "reject" took the sample's other transition, to the route that ends the process
			assertTrue(process.state().startsWith("closed"));
			assertEquals("/WEB-INF/views/workList.jsp", response.getForwardedUrl());
			// a second accept of the closed task only shows the start page again
			assertEquals("/WEB-INF/views/workList.jsp", ProgramDb.struts("/AcceptActivity.do", accept(process, review)).getForwardedUrl());
		}
	}

	@Test
	public void aDefaultViewOfAPluginNotInstalledFallsBackToTheWorkList() throws Exception {
		WfProcess process = startSample();
		List<String> asked = new ArrayList<String>();
		try (TestBeans beans = TestBeans.install("userSettingsService", settings("startpage:view", asked),
				"moduleAccessor", new ModuleAccessor(new PluginFramework(tmp.newFolder("plugins"))))) {
			MockHttpServletRequest request = request("starter");
			// The mapping offers "showWorkList" and "welcome".
			ActionForward f = new ShowUserDefaultViewAction().execute(mapping("showWorkList", "welcome"), null,
					request, new MockHttpServletResponse());
			assertEquals("showWorkList", f.getName());
			// The setting was read exactly once, for starter's default view. The view
			// "startpage:view" belongs to no installed plugin, so the action falls back to the
			// work list.
			assertEquals(Collections.singletonList("starter:" + UserSettingsService.UserSetting.DEFAULT_VIEW), asked);
			boolean found = false;
			// Work items from other tests' processes may be present too, so the loop only requires
			// this process to be among them.
			for (ShowWorkListAction.WorkItem item : (List<ShowWorkListAction.WorkItem>) request.getAttribute("workList")) {
				found |= item.getProcessKey().equals(process.key());
			}
			assertTrue(found);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theTaskListThatTheLoginAndANewProcessLinkShowsTheUsersTasks() throws Exception {
		WfProcess process = startSample();
		MockHttpServletRequest request = request("starter");
		// The login and new-process links reach this action through Struts, which forwards to the
		// work list JSP.
		assertEquals("/WEB-INF/views/workList.jsp", com.talrarex.util.ProgramDb.struts("/ShowWorkListAction.do", request).getForwardedUrl());
		assertTrue(((List<ShowWorkListAction.WorkItem>) request.getAttribute("workList")).stream().anyMatch(i -> i.getProcessKey().equals(process.key())));
	}
}
