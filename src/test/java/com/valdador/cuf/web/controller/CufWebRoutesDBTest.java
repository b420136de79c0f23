/*
 * Starts the program once for the whole class on its own schema, builds a Spring DispatcherServlet
 * over it and sends mock HTTP requests to the /api routes through the api helper. Each test
 * creates its own data (document classes and indexes, processes, archived files, chooser rows or
 * form templates) and checks status codes and response bodies. The static fields hold this shared
 * state, so all tests write to the one schema. start must run before any request; stop resets the
 * configured flag, destroys the dispatcher and stops the program, restoring the context that was
 * current before.
 */
package com.valdador.cuf.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.Shark;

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

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.CUF.util.extension.CUFHibernateUtil;
import com.talrarex.servlet.extension.SAPContentServerDBTest;
import com.talrarex.services.CUF.ArchiveServicesImpl;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.WebXml;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

/**
 * CUF routes of the started program: the document and process finders (POST /api/cuf/finder/document and /process)
 * with filters and sorters, the engine-side finder of a task's documents, and the delete of a categorized form template (DELETE
 * /api/cuf/form/templates/…/{category}/{templateName}) through the dispatcher; a data chooser's page from start
 * without a limit through the chooser servlet of web.xml.
 */
public class CufWebRoutesDBTest {

	/**
	 * Passed to both startProgram and stopProgram, so the class's database is created and dropped
	 * under this name.
	 */
	private static final String SCHEMA = "test_h_cuf_web_routes";

	private static XmlWebApplicationContext context;
	private static ApplicationContext previous;
	private static DispatcherServlet dispatcher;
	/**
	 * A reflective handle on PlusWorkflow's static systemConfigured flag, kept so stop can reset
	 * what start set.
	 */
	private static java.lang.reflect.Field configured;

	@BeforeClass
	public static void start() throws Exception {
		previous = SpringContext.getInstance();
		context = SAPContentServerDBTest.startProgram(SCHEMA);
		// Registered as the root web application context, it is found by the DispatcherServlet
		// below and becomes the parent of the servlet's own context from spring-servlet.xml.
		context.getServletContext().setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
		CUFHibernateUtil.initSessionFactory();
		SAPContentServerDBTest.createArchiveDirectory(context, "faktury");
		dispatcher = new DispatcherServlet();
		dispatcher.setContextConfigLocation("/WEB-INF/spring-servlet.xml");
		dispatcher.init(new MockServletConfig(context.getServletContext(), "spring"));
		// The private static flag is forced to true for the length of the class; stop sets it back
		// to false.
		configured = com.talrarex.util.PlusWorkflow.class.getDeclaredField("systemConfigured");
		configured.setAccessible(true);
		configured.set(null, true);
	}

	@AfterClass
	public static void stop() throws Exception {
		configured.set(null, false);
		// The null check lets stop run even when start failed before the dispatcher was built.
		if (dispatcher != null) {
			dispatcher.destroy();
		}
		CUFHibernateUtil.initSessionFactory();
		SAPContentServerDBTest.stopProgram(context, previous, SCHEMA);
	}

	/**
	 * Sends one request straight to the dispatcher as user admin and returns the response. The
	 * servlet path "/api" plus the path info is what the dispatcher maps on. The json body, when
	 * not null, is sent as UTF-8 with a JSON content type.
	 */
	private static MockHttpServletResponse api(String method, String path, String json, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(context.getServletContext(), method, "/api" + path);
		request.setServletPath("/api");
		request.setPathInfo(path);
		request.getSession().setAttribute("username", "admin");
		// Parameters come as name, value pairs; an odd count would index past the end of params.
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

	/**
	 * Adds an index of the given name and type to the class and returns the id it was given on
	 * being added.
	 */
	private static long index(DocumentClass dc, String name, IndexType type) {
		DocumentClassIndex index = new DocumentClassIndex();
		index.setName(name);
		index.setType(type);
		context.getBean(DocumentClassService.class).addIndexToDocumentClass(dc.getId(), index);
		return index.getId();
	}

	@Test
	public void theDocumentFinderAnswersTheRowsOfTwoFiltersAndSortsOnlyByItsColumns() throws Exception {
		DocumentClass dc = new DocumentClass();
		dc.setName("Faktury");
		dc.setDirectory(context.getBean(ArchiveStorageService.class).getAllDirectories().get(0));
		context.getBean(DocumentClassService.class).createDocumentClass(dc);
		long number = index(dc, "numer", IndexType.STRING);
		long amount = index(dc, "kwota", IndexType.LONG);
		ArchiveServicesImpl archive = new ArchiveServicesImpl();
		String[][] documents = { { "FV/1", "50" }, { "FV/2", "150" }, { "KOR/3", "300" } };
		for (String[] d : documents) {
			// Each document is stored through the archive's service API, with its number also used
			// as its name and the number's bytes as its content; the returned file id is then used
			// to attach its index values.
			int fileId = archive.SaveDocumentInArchive("admin", "admin", String.valueOf(dc.getId()), "f.txt", "1", "1", d[0], "", d[0].getBytes());
			// Each index value is sent as "indexId=value".
			archive.SaveIndeciesInArchive("admin", "admin", String.valueOf(dc.getId()), String.valueOf(fileId),
					new String[] { number + "=" + d[0], amount + "=" + d[1] }, "NEWFILE");
		}
		// numer LIKE "FV/%" keeps FV/1 and FV/2, and kwota GT 100 keeps 150 and 300, so only FV/2
		// passes both: a total of 1.
		MockHttpServletResponse found = api("POST", "/cuf/finder/document", "{\"documentClassId\":" + dc.getId() + ",\"filters\":[{\"column\":" + number
				+ ",\"value\":\"FV/%\",\"operator\":\"LIKE\"},{\"column\":" + amount + ",\"value\":100,\"operator\":\"GT\"}]}");
		assertEquals(found.getContentAsString(), 200, found.getStatus());
		Map<?, ?> page = new ObjectMapper().readValue(found.getContentAsString(), Map.class);
		assertEquals(found.getContentAsString(), 1, ((Number) page.get("total")).intValue());
		assertTrue(found.getContentAsString(), found.getContentAsString().contains("FV/2"));
		// Column 999 belongs to no index of the class, so the finder answers 400 and names the
		// column as "idx.idx000" followed by the id, the same form the sorter below uses.
		MockHttpServletResponse unknown = api("POST", "/cuf/finder/document", "{\"documentClassId\":" + dc.getId() + ",\"filters\":[{\"column\":999,\"value\":1}]}");
		assertEquals(400, unknown.getStatus());
		assertEquals("Klasa dokumentow " + dc.getId() + " nie ma kolumny idx.idx000999", unknown.getContentAsString());
		// a sorter passes the filters' column check: an index column sorts, anything else is refused
		String query = "{\"documentClassId\":" + dc.getId() + ",\"sorters\":[{\"property\":\"%s\",\"direction\":\"DESC\"}]}";
		// Sorting numer descending as text gives KOR/3, then FV/2, then FV/1, which is checked
		// through their positions in the body.
		String rows = api("POST", "/cuf/finder/document", String.format(query, "idx.idx000" + number)).getContentAsString();
		assertTrue(rows, rows.indexOf("KOR/3") < rows.indexOf("FV/2") && rows.indexOf("FV/2") < rows.indexOf("FV/1"));
		// "(select 1)" matches no column, so it gets the same 400 and the same message form as an
		// unknown filter column.
		MockHttpServletResponse refused = api("POST", "/cuf/finder/document", String.format(query, "(select 1)"));
		assertEquals(400, refused.getStatus());
		assertEquals("Klasa dokumentow " + dc.getId() + " nie ma kolumny (select 1)", refused.getContentAsString());
	}

	/** The indexes are the process's data fields, whose values the started processes write to pm_idx_sample_process. */
	@Test
	public void theProcessFinderAnswersTheRowsOfTwoFiltersAndSortsOnlyByItsIndexes() throws Exception {
		ProcessService processes = context.getBean(ProcessService.class);
		// Three processes: pilne/accept, pilne/reject and zwykle/accept as comment and decision.
		String[][] values = { { "pilne", "accept" }, { "pilne", "reject" }, { "zwykle", "accept" } };
		for (String[] v : values) {
			ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
			definition.setPackageId("sample");
			definition.setProcessDefId("sample_process");
			definition.setCreator("admin");
			Map<String, Object> variables = new HashMap<String, Object>();
			variables.put("comment", v[0]);
			variables.put("decision", v[1]);
			definition.setVariables(variables);
			processes.createProcess(definition);
		}
		// comment = pilne keeps the first two processes, and decision = reject keeps only the
		// second, so the total is 1.
		MockHttpServletResponse found = api("POST", "/cuf/finder/process", "{\"processDefId\":\"sample_process\",\"start\":0,\"limit\":10,\"filters\":["
				+ "{\"indexId\":\"comment\",\"value\":\"pilne\"},{\"indexId\":\"decision\",\"value\":\"reject\",\"operator\":\"EQ\"}]}");
		assertEquals(found.getContentAsString(), 200, found.getStatus());
		Map<?, ?> page = new ObjectMapper().readValue(found.getContentAsString(), Map.class);
		assertEquals(found.getContentAsString(), 1, ((Number) page.get("total")).intValue());
		assertTrue(found.getContentAsString(), found.getContentAsString().contains("\"indexValues\":{") && found.getContentAsString().contains("\"decision\":\"reject\""));
		// With no operator given, zwykle plus reject matches none of the three, so an absent
		// operator acts as equality here.
		MockHttpServletResponse none = api("POST", "/cuf/finder/process", "{\"processDefId\":\"sample_process\",\"start\":0,\"limit\":10,\"filters\":["
				+ "{\"indexId\":\"comment\",\"value\":\"zwykle\"},{\"indexId\":\"decision\",\"value\":\"reject\"}]}");
		assertEquals(none.getContentAsString(), "{\"total\":0,\"data\":[]}", none.getContentAsString());
		// An index the process does not have is answered with 400, named as "idx." followed by the
		// index id.
		MockHttpServletResponse unknown = api("POST", "/cuf/finder/process", "{\"processDefId\":\"sample_process\",\"start\":0,\"limit\":10,\"filters\":["
				+ "{\"indexId\":\"nieznany\",\"value\":\"x\"}]}");
		assertEquals(400, unknown.getStatus());
		assertEquals("Proces sample_process nie ma indeksu idx.nieznany", unknown.getContentAsString());
		// a sorter picks the page and orders it; a sorter on no index is refused as a filter is
		String sorted = "{\"processDefId\":\"sample_process\",\"start\":0,\"limit\":1,\"filters\":[{\"indexId\":\"decision\",\"value\":\"accept\"}],"
				+ "\"sorters\":[{\"property\":\"%s\",\"direction\":\"DESC\"}]}";
		String first = api("POST", "/cuf/finder/process", String.format(sorted, "idx.comment")).getContentAsString();
		assertTrue(first, first.startsWith("{\"total\":2,") && first.contains("\"comment\":\"zwykle\"") && !first.contains("pilne"));
		assertEquals(400, api("POST", "/cuf/finder/process", String.format(sorted, "idx.nieznany")).getStatus());
	}

	/** The engine-side document finder (bean sharkDocumentFinder) gives each task of a process only its own files. */
	@Test
	public void eachTaskOfAProcessHasOnlyItsOwnDocuments() throws Exception {
		DocumentClass dc = new DocumentClass();
		dc.setName("Umowy");
		dc.setDirectory(context.getBean(ArchiveStorageService.class).getAllDirectories().get(0));
		context.getBean(DocumentClassService.class).createDocumentClass(dc);
		ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
		definition.setPackageId("sample");
		definition.setProcessDefId("sample_process");
		definition.setCreator("admin");
		String processId = context.getBean(ProcessService.class).createProcess(definition);
		// The first activity of the new process's execution sequence, read from the Shark engine,
		// is its review task.
		String review = Shark.getInstance().getAdminInterface().getExecutionAdministration().getProcess(processId).get_sequence_step(0)[0].key();
		Long reviewFile = attach(dc, processId, review);
		// Accepting review with decision reject moves the process on, and its next task becomes
		// the second task to receive a file.
		context.getBean(ActivityService.class).acceptActivity(new AcceptationDefinition(processId, review, "admin", "accept",
				Collections.<String, Object>singletonMap("decision", "reject")));
		String rejected = context.getBean(ActivityFinder.class).findNextActivities(processId, review).get(0).getActivityId();
		Long rejectedFile = attach(dc, processId, rejected);
		DocumentFinder finder = context.getBean("sharkDocumentFinder", DocumentFinder.class);
		// Each task's lists hold exactly its own file, so a file attached to one task does not
		// show up for another task of the same process.
		assertEquals(Arrays.asList(reviewFile), fileIds(finder.getDocumentsFromActivity(processId, review)));
		assertEquals(Arrays.asList(rejectedFile), fileIds(finder.getDocumentsFromActivity(processId, rejected)));
	}

	/**
	 * Archives a small text file named after the activity and tied to the given process and
	 * activity, and returns the stored file's id.
	 */
	private static Long attach(DocumentClass dc, String processId, String activityId) throws Exception {
		DocumentDefinition fd = new DocumentDefinition();
		fd.setDocumentClassId(dc.getId());
		fd.setFileName(activityId + ".txt");
		fd.setUserName("admin");
		fd.setProcessId(processId);
		fd.setActivityId(activityId);
		fd.setInputStream(new ByteArrayInputStream(activityId.getBytes()));
		return context.getBean(FileService.class).getFileSaver().addFile(fd).getId();
	}

	/**
	 * Keeps the documents' order, so the comparisons with single-element lists are exact.
	 */
	private static List<Long> fileIds(List<WfDocument> documents) {
		List<Long> ids = new ArrayList<Long>();
		for (WfDocument document : documents) {
			ids.add(document.getFile().getId());
		}
		return ids;
	}

	@Test
	public void aChooserPageFromStartWithoutALimitHasTheRowsAfterTheFirst() throws Exception {
		try (Connection c = DataSourceFactory.getDataSource().getConnection(); Statement s = c.createStatement()) {
			// The chooser's rows are written directly into the vt_ tables: table
			// tab_kp_typy_dokumentow with 3 rows and columns lp at position 0 and typ_dokumentu at
			// position 1.
			s.execute("insert into vt_tables (id, row_count) values ('tab_kp_typy_dokumentow', 3)");
			s.execute("insert into vt_columns (table_id, id, position) values ('tab_kp_typy_dokumentow', 'lp', 0), ('tab_kp_typy_dokumentow', 'typ_dokumentu', 1)");
			String[] types = { "faktura", "umowa", "pismo" };
			for (int r = 0; r < types.length; r++) {
				// Row r gets lp r + 1 and the type types[r]: row 0 faktura, row 1 umowa, row 2
				// pismo.
				s.execute("insert into vt_values values ('tab_kp_typy_dokumentow', " + r + ", 'lp', '" + (r + 1) + "'), "
						+ "('tab_kp_typy_dokumentow', " + r + ", 'typ_dokumentu', '" + types[r] + "')");
			}
		}
		// WebXml.servlet resolves this path to the servlet web.xml maps it to, so the request goes
		// straight to the chooser servlet.
		String url = "/com.talrarex.servlet.GetDataChooserContentServlet.customServlet";
		MockHttpServletRequest request = new MockHttpServletRequest("GET", url);
		request.setParameter("className", "com.talrarex.util.extension.procesKorespondencjiPrzychodzacej.DC_typ_dokumentu_pkp");
		// start is 1 and no limit parameter is sent, so every row from index 1 on is expected.
		request.setParameter("start", "1");
		MockHttpServletResponse response = new MockHttpServletResponse();
		WebXml.servlet(url).service(request, response);
		JSONObject answer = new JSONObject(response.getContentAsString());
		// Rows 1 and 2 come back, umowa then pismo, and each result carries only typ_dokumentu,
		// not lp.
		assertEquals(answer.toString(), "[{\"typ_dokumentu\":\"umowa\"},{\"typ_dokumentu\":\"pismo\"}]", answer.getJSONArray("results").toString());
	}

	@Test
	public void twoCategorizedTemplatesAreDeletedThroughTheRouteAndAThirdStays() throws Exception {
		// Three templates in category kat for sample_process's review step; each save must answer
		// 201.
		for (String name : new String[] { "a", "b", "c" }) {
			MockHttpServletResponse saved = api("POST", "/cuf/form/templates", "{\"name\":\"" + name
					+ "\",\"category\":\"kat\",\"processType\":\"sample_process\",\"activityType\":\"review\"}");
			assertEquals(saved.getContentAsString(), 201, saved.getStatus());
		}
		for (String name : new String[] { "a", "b" }) {
			// The path gives process type, activity type, user, category and template name; each
			// delete answers 204.
			assertEquals(204, api("DELETE", "/cuf/form/templates/sample_process/review/admin/kat/" + name, null).getStatus());
		}
		// Querying admin's templates in kat leaves only c, so each delete removed just the
		// template it named.
		String left = api("GET", "/cuf/form/templates/query", null, "user", "admin", "category", "kat").getContentAsString();
		assertTrue(left, left.contains("\"name\":\"c\"") && !left.contains("\"name\":\"a\"") && !left.contains("\"name\":\"b\""));
	}
}
