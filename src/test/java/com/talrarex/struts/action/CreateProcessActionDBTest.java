/*
 * Starts a process of the sample package through CreateProcessAction, on a schema prepared with
 * the Shark and rights SQL scripts and with the Shark engine configured for that same schema. The
 * one test first starts a process as admin and follows the redirect to the process's first open
 * activity. It then checks the calls that end on the failure or welcome forward. stop replaces the
 * engine configuration with empty properties before the schema is closed.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.ProcessTranslationTable;
import com.talrarex.database.TestSchema;
import com.talrarex.struts.form.CreateProcessForm;
import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.transaction.SharkTransactionManagerImpl;

import java.util.Properties;

import org.apache.struts.action.ActionForward;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** /CreateProcess.do of 001 on the shipped sample package, run by the engine stand-in over a schema of its own. */
public class CreateProcessActionDBTest {

	private static final String SCHEMA = "test_create_process";
	private static ProgramDb db;

	@BeforeClass
	public static void start() throws Exception {
		db = ProgramDb.start(SCHEMA, new Class<?>[] { ProcessTranslationTable.class }, new String[] { "hbm/ProcessTypesTable.hbm.xml" },
				new String[] { "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql" },
				"sharkTransactionManager", new SharkTransactionManagerImpl(),
				"workflowComponentRegistry", new com.valdador.pwfl.workflow.component.WorkflowComponentRegistry(),
				"pluginClassLoaderRegistry", new com.valdador.pwfl.reflection.PluginClassLoaderRegistry());
		// The engine reads the same schema as ProgramDb; its default administrator is admin, the
		// user the successful start runs as.
		Properties engine = TestSchema.sharkProperties(SCHEMA);
		engine.setProperty("DEFAULT_ADMINISTRATOR_USERNAME", "admin");
		engine.setProperty("DEFAULT_ADMINISTRATOR_PASSWORD", "admin");
		Shark.configure(engine);
	}

	@AfterClass
	public static void stop() throws Exception {
		Shark.configure(new Properties());
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Each call gets a fresh form with the package "sample" and a mapping offering only welcome
	 * and failure, so each result is one of those two or a redirect built by the action.
	 */
	private static ActionForward create(String processId, MockHttpServletRequest request) throws Exception {
		CreateProcessForm form = new CreateProcessForm();
		form.setProcessPackageId("sample");
		request.setParameter("processId", processId);
		return new CreateProcessAction().execute(ProgramDb.mapping("welcome", "failure"), form, request, new MockHttpServletResponse());
	}

	@Test
	public void aUserWithTheRightStartsTheProcessAndIsSentToItsFirstTask() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("admin");
		request.setParameter("redirect", "Tasks");
		// The spaces around the id belong to the case: the start is still expected to succeed.
		ActionForward forward = create(" sample_process ", request);
		assertTrue(forward.getPath(), forward.getRedirect() && forward.getPath().startsWith("/ProcesActivity.do?activityId="));
		// Keeps the value after processKey= up to the next &, e.g.
		// "...&processKey=K1&redirect=Tasks" gives "K1".
		String processKey = forward.getPath().replaceAll(".*processKey=([^&]*).*", "$1");
		WfProcess process = Shark.getInstance().getAdminInterface().getExecutionAdministration().getProcess(processKey);
		WfActivity review = process.get_activities_in_state("open").get_next_n_sequence(0)[0];
		// The whole path is compared, so the order activityId, processKey, redirect is part of
		// what is checked, and the redirect parameter from the request must come back unchanged.
		assertEquals("/ProcesActivity.do?activityId=" + review.key() + "&processKey=" + processKey + "&redirect=Tasks", forward.getPath());
		assertTrue(db.all(ProcessTranslationTable.class).stream().anyMatch(row -> processKey.equals(row.getProcessId())));
		// the start's default variables, as the other start routes set them
		assertEquals("admin", process.process_context().get("Initiator"));

		// Starting as jan and starting an unknown definition both give failure; an empty form on a
		// request with no session and no parameters gives welcome.
		MockHttpServletRequest refused = ProgramDb.request("jan");
		assertEquals("failure", create("sample_process", refused).getName());
		assertEquals("failure", create("no_such_process", ProgramDb.request("admin")).getName());
		assertEquals("welcome", new CreateProcessAction().execute(ProgramDb.mapping("welcome", "failure"), new CreateProcessForm(),
				new MockHttpServletRequest(), new MockHttpServletResponse()).getName());
	}
}
