/*
 * Starts one sample_process in an `EngineDb` schema, with "comment" set to "looks fine" in its
 * starting context, and keeps the first task of the new process. The form services are assembled
 * by hand through reflection and installed as "formBuilderService" before the process starts. The
 * single test then checks that the history action returns that task, and the task's form holds the
 * comment value. It also checks that the page served over HTTP shows the same value.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.util.EngineDb;
import com.talrarex.util.HistoryVariable;
import com.talrarex.util.ProgramDb;
import com.talrarex.util.WebPages;
import com.valdador.pwfl.workflow.form.HistoryForm;
import com.valdador.pwfl.workflow.form.internal.FormBuilderServiceImpl;
import com.valdador.pwfl.workflow.form.internal.FormServiceImpl;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** One task of a process's history (/ShowDetailHistory.do): the task and its form with the values the task holds. */
public class ShowDetailHistoryActionDBTest {

	private static final String SCHEMA = "test_detailhistory";
	private static String processId;
	private static String activityId;
	private static EngineDb db;

	/**
	 * Sets a private field by name. `getDeclaredField` looks only at the target's own class, so a
	 * field inherited from a superclass is not found here.
	 */
	private static void inject(Object target, String field, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	@BeforeClass
	public static void startSample() throws Exception {
		db = EngineDb.start(SCHEMA);
		FormServiceImpl formService = new FormServiceImpl();
		// The form service's "ps" field gets the `ProcessService` that `ProgramDb.idle` supplies,
		// and the form builder then uses this form service.
		inject(formService, "ps", ProgramDb.idle(ProcessService.class));
		FormBuilderServiceImpl formBuilderService = new FormBuilderServiceImpl();
		inject(formBuilderService, "formService", formService);
		db.install("formBuilderService", formBuilderService);
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("comment", "looks fine");
		WfActivity[] review = new WfActivity[1];
		// A lambda cannot assign a local variable, so the first activity of sequence step 0 is
		// passed out through a one-element array while the process is being started.
		processId = EngineDb.startProcess("sample", "sample_process", context, (t, p) -> review[0] = p.get_sequence_step(t, 0)[0]);
		// `review[0]` is only set inside the callback, so its key is read after `startProcess` has
		// returned.
		activityId = review[0].key();
	}

	@AfterClass
	public static void restore() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	@Test
	public void theTaskIsShownWithItsFormAndTheValuesItHolds() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("tester");
		request.setParameter("histActivityId", activityId);
		request.setParameter("ProcessId", processId);
		// The mapping also offers "welcome", so "taskhistory" proves the task was accepted for
		// "tester".
		assertEquals("taskhistory", new ShowDetailHistoryAction().execute(ProgramDb.mapping("taskhistory", "welcome"), null, request,
				new MockHttpServletResponse()).getName());
		assertEquals(activityId, ((HistoryVariable) request.getAttribute("activityHistory")).getActivityKey());
		HistoryForm form = (HistoryForm) request.getAttribute("valdadorForm");
		// The task's form has two elements, and the second one is bound to the comment variable.
		assertEquals(2, form.getForm().getElements().size());
		assertEquals("comment", form.getForm().getElements().get(1).getField().getVariableId());
		assertEquals("looks fine", form.getValues().get("comment"));
		// try-with-resources closes the page client even when an assertion fails.
		try (WebPages pages = new WebPages()) {
			String page = pages.get("/ShowDetailHistory.do?histActivityId=" + activityId + "&ProcessId=" + processId, "tester");
			// The whole page is the failure message, so a missing cell shows what was rendered
			// instead.
			assertTrue(page, page.contains("<td>looks fine</td>"));
		}
	}
}
