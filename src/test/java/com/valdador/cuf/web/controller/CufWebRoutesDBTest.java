package com.valdador.cuf.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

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
import com.talrarex.servlet.extension.SAPContentServerDBTest;
import com.talrarex.services.CUF.ArchiveServicesImpl;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

/** The document and process finders (POST /api/cuf/finder/document and /process) with filters and sorters, through the dispatcher. */
public class FinderFiltersDBTest {

	private static final String SCHEMA = "test_h_archive_finders";

	private static XmlWebApplicationContext context;
	private static ApplicationContext previous;
	private static DispatcherServlet dispatcher;
	private static java.lang.reflect.Field configured;

	@BeforeClass
	public static void start() throws Exception {
		previous = SpringContext.getInstance();
		context = SAPContentServerDBTest.startProgram(SCHEMA);
		context.getServletContext().setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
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
		SAPContentServerDBTest.stopProgram(context, previous, SCHEMA);
	}

	private static MockHttpServletResponse find(String kind, String json) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(context.getServletContext(), "POST", "/api/cuf/finder/" + kind);
		request.setServletPath("/api");
		request.setPathInfo("/cuf/finder/" + kind);
		request.getSession().setAttribute("username", "admin");
		request.setContentType("application/json");
		request.setContent(json.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		dispatcher.service(request, response);
		return response;
	}

	private static long index(DocumentClass dc, String name, IndexType type) {
		DocumentClassIndex index = new DocumentClassIndex();
		index.setName(name);
		index.setType(type);
		context.getBean(DocumentClassService.class).addIndexToDocumentClass(dc.getId(), index);
		return index.getId();
	}

	@Test
	public void theDocumentFinderAnswersTheRowsOfTwoFiltersAndSortsOnlyByItsColumns() throws Exception {
		SAPContentServerDBTest.createArchiveDirectory(context, "faktury");
		DocumentClass dc = new DocumentClass();
		dc.setName("Faktury");
		dc.setDirectory(context.getBean(ArchiveStorageService.class).getAllDirectories().get(0));
		context.getBean(DocumentClassService.class).createDocumentClass(dc);
		long number = index(dc, "numer", IndexType.STRING);
		long amount = index(dc, "kwota", IndexType.LONG);
		ArchiveServicesImpl archive = new ArchiveServicesImpl();
		String[][] documents = { { "FV/1", "50" }, { "FV/2", "150" }, { "KOR/3", "300" } };
		for (String[] d : documents) {
			int fileId = archive.SaveDocumentInArchive("admin", "admin", String.valueOf(dc.getId()), "f.txt", "1", "1", d[0], "", d[0].getBytes());
			archive.SaveIndeciesInArchive("admin", "admin", String.valueOf(dc.getId()), String.valueOf(fileId),
					new String[] { number + "=" + d[0], amount + "=" + d[1] }, "NEWFILE");
		}
		MockHttpServletResponse found = find("document", "{\"documentClassId\":" + dc.getId() + ",\"filters\":[{\"column\":" + number
				+ ",\"value\":\"FV/%\",\"operator\":\"LIKE\"},{\"column\":" + amount + ",\"value\":100,\"operator\":\"GT\"}]}");
		assertEquals(found.getContentAsString(), 200, found.getStatus());
		Map<?, ?> page = new ObjectMapper().readValue(found.getContentAsString(), Map.class);
		assertEquals(found.getContentAsString(), 1, ((Number) page.get("total")).intValue());
		assertTrue(found.getContentAsString(), found.getContentAsString().contains("FV/2"));
		MockHttpServletResponse unknown = find("document", "{\"documentClassId\":" + dc.getId() + ",\"filters\":[{\"column\":999,\"value\":1}]}");
		assertEquals(400, unknown.getStatus());
		assertEquals("Klasa dokumentow " + dc.getId() + " nie ma kolumny idx.idx000999", unknown.getContentAsString());
		// a sorter passes the filters' column check: an index column sorts, anything else is refused
		String query = "{\"documentClassId\":" + dc.getId() + ",\"sorters\":[{\"property\":\"%s\",\"direction\":\"DESC\"}]}";
		String rows = find("document", String.format(query, "idx.idx000" + number)).getContentAsString();
		assertTrue(rows, rows.indexOf("KOR/3") < rows.indexOf("FV/2") && rows.indexOf("FV/2") < rows.indexOf("FV/1"));
		MockHttpServletResponse refused = find("document", String.format(query, "(select 1)"));
		assertEquals(400, refused.getStatus());
		assertEquals("Klasa dokumentow " + dc.getId() + " nie ma kolumny (select 1)", refused.getContentAsString());
	}

	/** The indexes are the process's data fields, whose values the started processes write to pm_idx_sample_process. */
	@Test
	public void theProcessFinderAnswersTheRowsOfTwoFilters() throws Exception {
		ProcessService processes = context.getBean(ProcessService.class);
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
		MockHttpServletResponse found = find("process", "{\"processDefId\":\"sample_process\",\"start\":0,\"limit\":10,\"filters\":["
				+ "{\"indexId\":\"comment\",\"value\":\"pilne\"},{\"indexId\":\"decision\",\"value\":\"reject\",\"operator\":\"EQ\"}]}");
		assertEquals(found.getContentAsString(), 200, found.getStatus());
		Map<?, ?> page = new ObjectMapper().readValue(found.getContentAsString(), Map.class);
		assertEquals(found.getContentAsString(), 1, ((Number) page.get("total")).intValue());
		assertTrue(found.getContentAsString(), found.getContentAsString().contains("\"indexValues\":{") && found.getContentAsString().contains("\"decision\":\"reject\""));
		MockHttpServletResponse none = find("process", "{\"processDefId\":\"sample_process\",\"start\":0,\"limit\":10,\"filters\":["
				+ "{\"indexId\":\"comment\",\"value\":\"zwykle\"},{\"indexId\":\"decision\",\"value\":\"reject\"}]}");
		assertEquals(none.getContentAsString(), "{\"total\":0,\"data\":[]}", none.getContentAsString());
		MockHttpServletResponse unknown = find("process", "{\"processDefId\":\"sample_process\",\"start\":0,\"limit\":10,\"filters\":["
				+ "{\"indexId\":\"nieznany\",\"value\":\"x\"}]}");
		assertEquals(400, unknown.getStatus());
		assertEquals("Proces sample_process nie ma indeksu idx.nieznany", unknown.getContentAsString());
	}
}
