/*
 * Runs the Struts actions that edit a process definition's document classes and replaced
 * variables, on a schema built by WebFixtures with the Replacement entity mapped. The
 * document-class tests install stubs of DocumentClassService or ProcessService as named beans
 * through TestBeans. The stubs answer by method name and record what they receive. The variable
 * test uses a real ReplacementService inside a Hibernate transaction that is rolled back at the
 * end. Each test also shows that "admin" gets the page and "jan" is sent to "welcome". Each bean
 * install lives only inside its try-with-resources block.
 */
package com.talrarex.struts.action;

import static com.talrarex.struts.action.WebFixtures.mapping;
import static com.talrarex.struts.action.WebFixtures.request;
import static com.talrarex.struts.action.WebFixtures.stub;
import static org.junit.Assert.assertEquals;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.struts.form.VariableAssignmentForm;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.UserInfoType;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.service.ReplacementService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** 001's actions on a process definition's settings: its document classes and its replaced variables. */
public class ProcessSettingsActionsDBTest {

	/**
	 * Name of the schema created in setUp and dropped in tearDown.
	 */
	private static final String SCHEMA = "process_settings_001_test";
	private static SessionFactory sessionFactory;

	@BeforeClass
	public static void setUp() throws Exception {
		// The factory is kept only so that tearDown can close it.
		sessionFactory = WebFixtures.rightsSchemaWithEntities(SCHEMA, Replacement.class);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// If setUp failed before assigning the factory, the null check still lets the schema be
		// dropped.
		if (sessionFactory != null) {
			sessionFactory.close();
		}
		TestSchema.drop(SCHEMA);
	}

	/**
	 * Only the id is set, and the stub below derives the name and description from that id.
	 */
	private static DocumentClass documentClass(long id) {
		DocumentClass dc = new DocumentClass();
		dc.setId(id);
		return dc;
	}

	@Test
	public void addingADocumentClassListsTheUsersClassesByTranslatedName() throws Exception {
		// getDocumentClassesForUser returns classes 1, 2 and 3 only when called with two
		// arguments, and null otherwise. A translation of the NAME field gives id 1 → "zeta", 2 →
		// "Alfa", 3 → "beta". Any other field type gets "about " plus that name. Every other
		// method returns null.
		DocumentClassService classes = stub(DocumentClassService.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getDocumentClassesForUser":
				return a.length == 2 ? new ArrayList<>(Arrays.asList(documentClass(1), documentClass(2), documentClass(3))) : null;
			case "getDocumentClassTranslation":
				// a[0].equals(1L) matches only a boxed Long, so the action must pass the id as a
				// long. An Integer 1 would fall through to "beta".
				String name = a[0].equals(1L) ? "zeta" : a[0].equals(2L) ? "Alfa" : "beta";
				return a[1] == TranslatedFieldType.NAME ? name : "about " + name;
			default:
				return null;
			}
		});
		try (TestBeans beans = TestBeans.install("documentClassService", classes)) {
			MockHttpServletRequest request = request("admin");
			request.setParameter("procTypeId", "proc_a");
			assertEquals("showAddingNewDocClassToProcess", new AddingNewProcessDocumentClassAction().execute(
					mapping("showAddingNewDocClassToProcess", "welcome", "disconnect"), null, request, new MockHttpServletResponse()).getName());
			@SuppressWarnings("unchecked")
			List<DocumentClass> listed = (List<DocumentClass>) request.getAttribute("alDocClasses");
			// Ids 1, 2, 3 are translated to zeta, Alfa, beta, so the expected list Alfa (2), beta
			// (3), zeta (1) shows that the action sorts by the translated name rather than by id.
			assertEquals(Arrays.asList("Alfa", "beta", "zeta"), listed.stream().map(DocumentClass::getName).collect(Collectors.toList()));
			// Position 1 after sorting is class 3, whose description comes from the non-NAME
			// translation branch.
			assertEquals("about beta", listed.get(1).getDescription());
			// User "jan" gets "welcome" from a mapping that offers only "welcome" and
			// "disconnect".
			assertEquals("welcome", new AddingNewProcessDocumentClassAction().execute(mapping("welcome", "disconnect"), null,
					request("jan"), new MockHttpServletResponse()).getName());
		}
	}

	@Test
	public void deletingADocumentClassOfAProcessRemovesItAndListsTheRest() throws Exception {
		List<Object> deleted = new ArrayList<>();
		// Records every argument passed to deleteDocClassFromProcess and returns an empty list for
		// getProcessDefDocumentClasses, so the page re-lists no classes. All other methods return
		// null.
		ProcessService processes = stub(ProcessService.class, (p, m, a) -> {
			if (m.getName().equals("deleteDocClassFromProcess")) {
				deleted.add(a[0]);
			}
			return m.getName().equals("getProcessDefDocumentClasses") ? Collections.emptyList() : null;
		});
		try (TestBeans beans = TestBeans.install("processService", processes)) {
			MockHttpServletRequest request = request("admin");
			request.setParameter("procTypeId", "proc_a");
			request.setParameter("procDocClassId", "5");
			assertEquals("showNewProcessDocumentClasses", new DeleteProcessDocumentClassAction().execute(
					mapping("showNewProcessDocumentClasses", "welcome", "disconnect"), null, request, new MockHttpServletResponse()).getName());
			// The text parameter "5" must reach the service as the Long 5L, which shows the action
			// parses the id.
			assertEquals(Collections.singletonList(5L), deleted);
			assertEquals("success", request.getAttribute("messageType"));
			assertEquals("proc_a", request.getAttribute("procTypeId"));
		}
	}

	@Test
	public void aVariableIsReplacedOnceAndCanBeDeletedAgain() throws Exception {
		// A real service, so the add and delete below write through Hibernate to the test schema.
		ReplacementService service = new ReplacementService();
		try (TestBeans beans = TestBeans.install("replacementService", service)) {
			Session session = HibernateUtil.getSession();
			// The transaction is opened before any action runs, and the rollback in finally
			// discards its writes, so a rerun starts without the "manager" replacement.
			session.beginTransaction();
			try {
				VariableAssignmentForm form = new VariableAssignmentForm();
				form.setProcessDefId("proc_a");
				form.setVariableName("manager");
				// "EMAIL" must match a UserInfoType constant, as the assertion on the listed type
				// shows.
				form.setInformationType("EMAIL");
				MockHttpServletRequest first = request("admin");
				assertEquals("replaceVariables", new AddVariableAssignmentAction().execute(mapping("replaceVariables", "welcome", "disconnect"),
						form, first, new MockHttpServletResponse()).getName());
				assertEquals("success", first.getAttribute("messageType"));
				@SuppressWarnings("unchecked")
				List<ReplacementDto> listed = (List<ReplacementDto>) first.getAttribute("processVariables");
				assertEquals(1, listed.size());
				assertEquals(UserInfoType.EMAIL, listed.get(0).getType());

				MockHttpServletRequest again = request("admin");
				// The same form sent a second time is refused with a "warning" message, so a
				// variable can be replaced only once per process.
				new AddVariableAssignmentAction().execute(mapping("replaceVariables"), form, again, new MockHttpServletResponse());
				assertEquals("warning", again.getAttribute("messageType"));

				MockHttpServletRequest delete = request("admin");
				delete.setParameter("processDefId", "proc_a");
				// The replacement id is taken from the first listing and must survive until the
				// delete in the same transaction.
				delete.setParameter("replacementId", String.valueOf(listed.get(0).getId()));
				assertEquals("replaceVariables", new DeleteVariableAssignmentAction().execute(mapping("replaceVariables", "welcome", "disconnect"),
						null, delete, new MockHttpServletResponse()).getName());
				assertEquals("success", delete.getAttribute("messageType"));
				// After the delete the action re-lists the process's variables, and the list is
				// empty.
				assertEquals(Collections.emptyList(), delete.getAttribute("processVariables"));

				// Even with a valid form, "jan" is sent to "welcome".
				assertEquals("welcome", new AddVariableAssignmentAction().execute(mapping("welcome", "disconnect"), form, request("jan"),
						new MockHttpServletResponse()).getName());
			} finally {
				session.getTransaction().rollback();
			}
		}
	}
}
