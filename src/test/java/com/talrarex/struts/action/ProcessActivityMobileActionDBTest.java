/*
 * Wires the services ProcessActivityMobileAction needs by hand and starts a database with the
 * engine's SQL script. It then configures the Shark engine on that schema and starts one sample
 * process, whose first activity all three tests open. Services that keep dependencies in private
 * fields get them through inject. In the ProcessService proxy, and in the Process object it
 * returns, every method except getProcess and getName returns null. Each request goes through
 * open, which sets the process and activity parameters and binds the request to
 * RequestContextHolder for the current thread. stop clears that binding and resets the engine
 * before closing the database.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.ActivatedTimeTable;
import com.talrarex.database.TestSchema;
import com.talrarex.database.workflow.activities.ActivityStatus;
import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.ComboValue;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.administration.configuration.internal.SystemParameterFinderImpl;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.form.service.internal.SystemContextServiceImpl;
import com.valdador.pwfl.transaction.SharkTransactionManagerImpl;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.web.dto.activity.DelegatedActivityDtoConverter;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.form.TaskForm;
import com.valdador.pwfl.workflow.form.action.ActionUIFragment;
import com.valdador.pwfl.workflow.form.internal.FormBuilderServiceImpl;
import com.valdador.pwfl.workflow.form.internal.FormServiceImpl;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.internal.InternalProcessService;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** /ProcessActivityMobile.do of 001: the assignee opens a task of a process started through the engine stand-in. */
public class ProcessActivityMobileActionDBTest {

	private static final String SCHEMA = "test_mobiletask";
	private static ProgramDb db;
	private static String processId;
	private static String activityId;

	/**
	 * getDeclaredField looks only at the object's own class, so a field declared in a superclass
	 * would throw NoSuchFieldException here.
	 */
	private static void inject(Object target, String field, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	@BeforeClass
	public static void start() throws Exception {
		FormServiceImpl formService = new FormServiceImpl();
		inject(formService, "ps", ProgramDb.idle(ProcessService.class));
		FormBuilderServiceImpl formBuilderService = new FormBuilderServiceImpl();
		inject(formBuilderService, "formService", formService);
		SystemContextServiceImpl systemContextService = new SystemContextServiceImpl();
		inject(systemContextService, "userService", ProgramDb.idle(UserService.class));
		DelegatedActivityDtoConverter converter = new DelegatedActivityDtoConverter();
		inject(converter, "userService", ProgramDb.idle(UserService.class));
		// the process's own record (its name) is read through ProcessService; here it answers the engine's name
		ProcessService processService = (ProcessService) Proxy.newProxyInstance(ProcessService.class.getClassLoader(),
				new Class<?>[] { ProcessService.class }, (proxy, method, args) -> !"getProcess".equals(method.getName()) ? null
						: Proxy.newProxyInstance(Process.class.getClassLoader(), new Class<?>[] { Process.class },
								(p, m, a) -> "getName".equals(m.getName()) ? Shark.getInstance().getAdminInterface()
										.getExecutionAdministration().getProcess((String) args[0]).name() : null));
		// Besides the mapped classes, only the engine's SQL script runs; the name and bean pairs
		// are registered under those names, with systemParameterFinder wrapped by
		// ProgramDb.inTransaction.
		db = ProgramDb.start(SCHEMA, new Class<?>[] { ActivityStatus.class, ActivatedTimeTable.class,
				SystemParameter.class, ComboValue.class, Category.class }, new String[0],
				new String[] { "src/main/resources/sql/10-shark.sql" },
				"sharkTransactionManager", new SharkTransactionManagerImpl(),
				"transactionWrapper", new TransactionWrapper(null),
				"shaKey", new ShaKey(),
				"formBuilderService", formBuilderService,
				"systemParameterFinder", ProgramDb.inTransaction(SystemParameterFinder.class, new SystemParameterFinderImpl()),
				"internalProcessService", new InternalProcessService(),
				"systemContextService", systemContextService,
				"delegatedActivityDtoConverter", converter,
				"activityService", ProgramDb.idle(ActivityService.class),
				"processService", processService);
		// The engine works on the same schema; its default administrator and the scheduler tool
		// agent both log in as admin.
		Properties engine = TestSchema.sharkProperties(SCHEMA);
		engine.setProperty("DEFAULT_ADMINISTRATOR_USERNAME", "admin");
		engine.setProperty("DEFAULT_ADMINISTRATOR_PASSWORD", "admin");
		engine.setProperty("SchedulerToolAgent.sharkUsername", "admin");
		engine.setProperty("SchedulerToolAgent.sharkPassword", "admin");
		// The engine is configured before any transaction is created, since createTransaction
		// comes from the configured instance.
		Shark.configure(engine);
		SharkTransaction t = Shark.getInstance().createTransaction();
		try {
			SharkConnection c = Shark.getInstance().getSharkConnection();
			// tester creates and starts the process, and the first test expects tester to be the
			// activity's resource.
			c.connect(t, "tester", "", "PlusWorkflow", null);
			WfProcess p = c.createProcess(t, "sample", "sample_process");
			// The comment variable is set before start, so the mobile form later shows looks fine
			// as its value.
			p.set_process_context(t, Collections.singletonMap("comment", "looks fine"));
			p.start(t);
			WfActivity review = p.get_sequence_step(t, 0)[0];
			// Keys are read after commit, and release in finally frees the transaction whether or
			// not commit succeeded.
			t.commit();
			processId = p.key();
			activityId = review.key();
		} finally {
			t.release();
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		// Removes the request that open bound, so it does not stay on this thread after the class.
		RequestContextHolder.resetRequestAttributes();
		// The engine is reset before db.close, the reverse of the order used in start.
		Shark.configure(new Properties());
		if (db != null) {
			db.close();
		}
	}

	private static MockHttpServletRequest open(String username) {
		MockHttpServletRequest request = ProgramDb.request(username);
		request.setParameter("processId", processId);
		request.setParameter("activityId", activityId);
		// Binding makes the request reachable through RequestContextHolder for code that is not
		// handed it, on this thread only.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		return request;
	}

	@Test
	public void theAssigneeGetsTheTaskRunningWithItsMobileFormOthersAreRefused() throws Exception {
		MockHttpServletRequest request = open("tester");
		assertEquals("task", new ProcessActivityMobileAction().execute(ProgramDb.mapping("task", "notask"), null, request,
				new MockHttpServletResponse()).getName());
		TaskForm form = (TaskForm) request.getAttribute("valdadorForm");
		assertEquals(ActionUIFragment.FORM_MOBILE, form.getUiFragment());
		// Element 1, the second of the mobile form, is bound to the comment variable.
		assertEquals("comment", form.getForm().getElements().get(1).getField().getVariableId());
		assertEquals("looks fine", form.getValues().get("comment"));
		// The right key on the form must equal the one the action put on the request.
		assertEquals(request.getAttribute("processRightKey"), form.getProcessRightKey());
		assertEquals("open.running", Shark.getInstance().getAdminInterface().getExecutionAdministration()
				.getActivity(processId, activityId).state());
		// After opening, the activity is running and its resource is tester.
		assertEquals("tester", Shark.getInstance().getAdminInterface().getAdminMisc().getActivityResourceUsername(processId, activityId));
		assertEquals(1, db.all(ActivatedTimeTable.class).size());
		assertTrue((String) request.getAttribute("systemContext"), ((String) request.getAttribute("systemContext")).contains("tester"));

		// stranger is not the activity's resource, so the notask forward is chosen, and the
		// message names that user.
		MockHttpServletRequest refused = open("stranger");
		assertEquals("notask", new ProcessActivityMobileAction().execute(ProgramDb.mapping("task", "notask"), null, refused,
				new MockHttpServletResponse()).getName());
		assertTrue((String) refused.getAttribute("message"), ((String) refused.getAttribute("message")).contains("stranger"));
	}

	@Test
	public void anUnknownActivityLandsOnTheNoTaskPage() throws Exception {
		MockHttpServletRequest request = open("tester");
		request.setParameter("activityId", "nosuch");
		// Through the full Struts chain, the notask result resolves to the mobile no-task JSP.
		assertEquals("/WEB-INF/views/mobileNoTask.jsp", ProgramDb.struts("/ProcessActivityMobile.do", request).getForwardedUrl());
	}

	@Test
	public void aPublicComboboxParameterStandsOnceInTheSystemParameters() throws Exception {
		// A public combobox parameter with value a and two choices, a and b.
		SystemParameter parameter = new SystemParameter(null, ParameterType.COMBOBOX, "mobile.mode");
		parameter.setPublicParameter(true);
		parameter.setValue("a");
		parameter.getComboValues().add(new ComboValue(parameter, "a"));
		parameter.getComboValues().add(new ComboValue(parameter, "b"));
		db.save(parameter);
		MockHttpServletRequest request = open("tester");
		new ProcessActivityMobileAction().execute(ProgramDb.mapping("task", "notask"), null, request, new MockHttpServletResponse());
		String json = (String) request.getAttribute("systemParameters");
		assertTrue(json, json.contains("mobile.mode"));
		// The first and last positions match only if mobile.mode appears once in the JSON, even
		// though the parameter has two combo values.
		assertEquals(json, json.indexOf("mobile.mode"), json.lastIndexOf("mobile.mode"));
	}
}
