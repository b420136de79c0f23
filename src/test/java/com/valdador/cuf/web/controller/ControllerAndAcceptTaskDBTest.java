package com.valdador.cuf.web.controller;

import static org.junit.Assert.assertEquals;

import com.talrarex.CUF.util.PlannedExternalTask.AcceptActivity;
import com.talrarex.util.JobRunner;
import com.valdador.cuf.search.hibernate.HibernateFinder;
import com.valdador.cuf.search.hibernate.HibernateQueryDefinition;
import com.valdador.cuf.security.RightChecker;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The 006 document classes' controller that lists only the classes the user may add documents to (POST
 * cuf/documentclass/protected), and the scheduled task that accepts a task of a process for its assignee.
 */
public class ControllerAndAcceptTaskDBTest {

	private static DocumentClass docClass(long id, String name) {
		DocumentClass dc = new DocumentClass(id);
		dc.setName(name);
		dc.setDescription("");
		return dc;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theProtectedClassesAreTheOnesTheUserMayAddToSortedByName() {
		List<HibernateQueryDefinition> asked = new ArrayList<>();
		ProtectedDocumentClassController controller = new ProtectedDocumentClassController();
		ReflectionTestUtils.setField(controller, "finder", JobRunner.proxy(HibernateFinder.class, (m, a) -> {
			asked.add((HibernateQueryDefinition) a[0]);
			return new CountedResult<DocumentClass>(3, new ArrayList<>(Arrays.asList(docClass(1, "Umowy"), docClass(2, "Tajne"), docClass(3, "Faktury"))));
		}));
		ReflectionTestUtils.setField(controller, "rightChecker", JobRunner.proxy(RightChecker.class, (m, a) -> (Long) a[0] != 2L));
		CountedResult<DocumentClass> result = controller.find(new MockHttpServletRequest(), new HibernateQueryDefinition());
		assertEquals(DocumentClass.class, asked.get(0).getType());
		assertEquals(2, result.getData().size());
		assertEquals("Faktury", result.getData().get(0).getName());
		assertEquals("Umowy", result.getData().get(1).getName());
	}

	@Test
	public void aTaskNotYetOpenIsOpenedAndAcceptedForItsOnlyAssigneeWithTheGivenVariables() throws Throwable {
		// the program's database (PostgreSQL), which the acceptor's activity manager asks for its dialect once
		com.talrarex.database.TestSchema.create("test_accept");
		org.postgresql.ds.PGSimpleDataSource ds = new org.postgresql.ds.PGSimpleDataSource();
		ds.setUrl(com.talrarex.database.TestSchema.url("test_accept"));
		ds.setUser(com.talrarex.database.TestSchema.USER);
		ds.setPassword(com.talrarex.database.TestSchema.PASSWORD);
		com.valdador.pwfl.database.DataSourceFactory.bindDataSource(ds);
		com.talrarex.database.hibernate.HibernateUtil.init(null, null, com.talrarex.database.hibernate.DatabaseVendor.PostgreSQL, null);
		List<String> calls = new ArrayList<>();
		List<AcceptationDefinition> accepted = new ArrayList<>();
		Activity notOpen = JobRunner.proxy(Activity.class, (m, a) -> m.equals("isOpen") ? false : null);
		try (TestBeans beans = TestBeans.install(JobRunner.runnerBeans("activityService", JobRunner.proxy(ActivityService.class, (m, a) -> {
			switch (m) {
			case "getActivity":
				return "p1".equals(a[0]) && "a1".equals(a[1]) ? notOpen : null;
			case "getAssignments":
				return Arrays.asList("jan");
			case "acceptActivity":
				accepted.add((AcceptationDefinition) a[0]);
				return null;
			default:
				calls.add(m + " " + a[0]);
				return null;
			}
		})))) {
			JobRunner.runTask(AcceptActivity.class, "acceptActivity", "a1", " p1 ", "zatwierdz", "null", "", "decyzja=tak;uwagi=a\\;b;zle");
		}
		com.talrarex.database.TestSchema.drop("test_accept");
		assertEquals(Arrays.asList("openActivity jan"), calls);
		AcceptationDefinition def = accepted.get(0);
		assertEquals("jan", def.getExecutor());
		assertEquals("p1", def.getProcessId());
		assertEquals("zatwierdz", def.getActionName());
		assertEquals("tak", def.getContextMap().get("decyzja"));
		assertEquals("a;b", def.getContextMap().get("uwagi"));
		assertEquals(2, def.getContextMap().size());
	}
}
