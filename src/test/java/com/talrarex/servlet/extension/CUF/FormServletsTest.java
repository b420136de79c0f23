/*
 * Runs the form servlets against Spring mock requests without a database. Before each test, Shark
 * is configured with one group and two users, and a positionFinder proxy answers every call with
 * an empty list. The call helper builds a request from name-value pairs, with a servlet context
 * whose temp dir is the JUnit temporary folder, and returns the mock response. Each test parses
 * that response as JSON or as a spreadsheet. The ExportDTToExcel test chains a write that answers
 * a path, size and checksum with a read that passes them back, and the document check test
 * installs its own service proxies for one block.
 */
package com.talrarex.servlet.extension.CUF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.CUF.util.DataChoosers.SelectedUserList;
import com.talrarex.CUF.util.extension.historyTree.test.HistoryImpl;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.util.TestBeans;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import javax.servlet.http.HttpServlet;

import jxl.Sheet;
import jxl.Workbook;

import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/**
 * Part 008's form servlets that work on what the form sends (and the engine stand-in's users): the history grid of a
 * form, the dynamic table exports to a spreadsheet, and the data chooser results.
 */
public class FormServletsTest {

	/**
	 * A new folder is made for each test and set as the context temp dir in call.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TestBeans beans;

	@Before
	public void setUp() throws Exception {
		// Shark is configured with empty properties before the group and users are created through
		// its admin interface.
		Shark.configure(new Properties());
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		uga.createGroup("Sprzedaz", "Sales");
		uga.createUser("Sprzedaz", "jkowal", "", "Jan", "Kowalski", "jan@example.com");
		uga.createUser("Sprzedaz", "anowak", "", "Anna", "Nowak", "anna@example.com");
		beans = TestBeans.install("positionFinder", Proxy.newProxyInstance(PositionFinder.class.getClassLoader(),
				new Class<?>[] { PositionFinder.class }, (p, m, a) -> Collections.emptyList()));
	}

	@After
	public void tearDown() {
		// Closes the beans installed in setUp so they do not leak into the next test.
		beans.close();
	}

	/**
	 * params alternate name and value. An odd count makes params[i + 1] run past the end. The
	 * request path is a slash plus the servlet's simple class name.
	 */
	private MockHttpServletResponse call(HttpServlet servlet, String method, String... params) throws Exception {
		MockServletContext context = new MockServletContext();
		// This attribute name is the servlet specification's key for the context temp directory.
		context.setAttribute("javax.servlet.context.tempdir", folder.getRoot());
		MockHttpServletRequest request = new MockHttpServletRequest(context, method, "/" + servlet.getClass().getSimpleName());
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	@Test
	public void getHistoryDefinitionGivesTheColumnsOfTheNamedHistoryGrid() throws Exception {
		// The history grid is named by the class name of the HistoryImpl test class.
		JsonNode json = new ObjectMapper().readTree(call(new GetHistoryDefinition(), "GET", "className",
				HistoryImpl.class.getName()).getContentAsString());
		assertEquals("owner", json.get("historyFields").get(0).asText());
		assertEquals(3, json.get("historyColumns").size());
	}

	@Test
	public void getHistoryDataGivesTheRowsOfTheNamedHistoryGrid() throws Exception {
		JsonNode json = new ObjectMapper().readTree(call(new GetHistoryData(), "POST", "className",
				HistoryImpl.class.getName(), "processId", "1").getContentAsString());
		assertEquals(2, json.size());
		assertEquals("Jan Kowalski", json.get(0).get("owner").asText());
	}

	@Test
	public void exportDTSchemeToExcelGivesASheetWithTheHeaders() throws Exception {
		// headers is a JSON array of column titles, and the file name is built from title and
		// extension, giving Zamowienie.xlsx.
		MockHttpServletResponse response = call(new ExportDTSchemeToExcel(), "GET", "headers", "[\"Towar\",\"Ilość\"]",
				"title", "Zamowienie", "extension", "xlsx");
		assertTrue(response.getHeader("Content-Disposition").contains("Zamowienie.xlsx"));
		org.apache.poi.ss.usermodel.Row header = WorkbookFactory.create(new ByteArrayInputStream(response.getContentAsByteArray()))
				.getSheetAt(0).getRow(0);
		assertEquals("Towar", header.getCell(0).getStringCellValue());
		assertEquals("Ilość", header.getCell(1).getStringCellValue());
	}

	@Test
	public void exportDynamicTableSchemeGivesAnXlsWithTheColumns() throws Exception {
		// cols is separated by semicolons, so Towar;Cena gives two columns. getCell(1, 0) reads
		// column 1 of row 0, the second header.
		MockHttpServletResponse response = call(new ExportDynamicTableScheme(), "GET", "cols", "Towar;Cena", "docName", "Faktura");
		assertTrue(response.getHeader("Content-Disposition").contains("Faktura - schemat.xls"));
		Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheet(0);
		assertEquals("Cena", sheet.getCell(1, 0).getContents());
	}

	@Test
	public void exportDTToExcelWritesTheRowsThenHandsOutTheFileOnce() throws Exception {
		// In write mode the rows of data are put under the titles given by headerMappings, and the
		// answer describes the written file.
		String written = call(new ExportDTToExcel(), "POST", "mode", "write", "extension", "xlsx", "title", "Pozycje",
				"headerMappings", "{\"item\":\"Towar\",\"qty\":\"Ilość\"}",
				"data", "[{\"item\":\"pióro\",\"qty\":\"2\"}]").getContentAsString();
		// Elements 0, 2 and 4 of the answer's data array are used as path, size and checksum in
		// the read call.
		JsonNode data = new ObjectMapper().readTree(written).get("data");
		String path = data.get(0).asText();
		MockHttpServletResponse file = call(new ExportDTToExcel(), "GET", "mode", "read", "extension", "xlsx", "title",
				"Pozycje", "path", path, "size", data.get(2).asText(), "checksum", data.get(4).asText());
		org.apache.poi.ss.usermodel.Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(file.getContentAsByteArray())).getSheetAt(0);
		// Row 0 holds the headers, so the first data row is row 1.
		assertEquals("pióro", sheet.getRow(1).getCell(0).getStringCellValue());
		assertTrue("the file is handed out once", !new File(path).exists());
		// A second read of the same path, now with a wrong size and checksum, must answer 403.
		assertEquals(403, call(new ExportDTToExcel(), "GET", "mode", "read", "extension", "xlsx", "path", path,
				"size", "1", "checksum", "x").getStatus());
	}

	@Test
	public void getDataChooserResultsRunsTheNamedChooserWithTheFormsCriteria() throws Exception {
		// The criteria's query value nowak matches only one of the two users created in setUp.
		JsonNode json = new ObjectMapper().readTree(call(new GetDataChooserResults(), "POST", "className",
				SelectedUserList.class.getName(), "criteria", "{\"GetDataChooserContentServlet_parameter_query\":\"nowak\"}",
				"customKeys", "{}").getContentAsString());
		assertEquals(1, json.get("total").asInt());
		assertEquals("anowak", json.get("results").get(0).get("Login").asText());
	}

	/**
	 * Builds an unsaved WfDocument whose file has the given name and a document class of the given
	 * name.
	 */
	private static com.valdador.pwfl.archive.WfDocument document(String fileName, String docClass) {
		com.valdador.pwfl.archive.DocumentClass dc = new com.valdador.pwfl.archive.DocumentClass();
		dc.setName(docClass);
		com.valdador.pwfl.archive.WfFile file = new com.valdador.pwfl.archive.WfFile();
		file.setFileName(fileName);
		file.setDocumentClass(dc);
		com.valdador.pwfl.archive.WfDocument doc = new com.valdador.pwfl.archive.WfDocument();
		doc.setFile(file);
		return doc;
	}

	@Test
	public void verifyProcessDocumentsChecksTheNumberOfTheProcesssDocumentsOfEachClass() throws Exception {
		// Three documents of class Faktury (two .pdf and one .jpg) and one of class Umowy.
		java.util.List<com.valdador.pwfl.archive.WfDocument> docs = java.util.Arrays.asList(document("f1.pdf", "Faktury"),
				document("f2.pdf", "Faktury"), document("skan.jpg", "Faktury"), document("u.pdf", "Umowy"));
		try (TestBeans services = TestBeans.install(
				"activityService", Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { com.valdador.pwfl.workflow.activity.ActivityService.class }, (p, m, a) -> null),
				"documentFinder", Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { com.valdador.pwfl.archive.DocumentFinder.class },
						(p, m, a) -> !m.getName().equals("getDocumentsFromProcess") ? null : "p1".equals(a[0]) ? docs
								: "p2".equals(a[0]) ? docs.subList(3, 4) : null),
				"documentClassService", Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { com.valdador.pwfl.archive.DocumentClassService.class },
						(p, m, a) -> "Faktury".equals(a[0]) ? new com.valdador.pwfl.archive.DocumentClass() : null))) {
			// The regex .*\.pdf counts the two .pdf documents of Faktury, which meets noOfDocs 2.
			// The entry for the class Brak must not make the check fail.
			String ok = call(new VerifyProcessDocuments(), "POST", "processId", "p1", "activityId", "a1", "toVerify",
					"[{\"docClassName\":\"Faktury\",\"noOfDocs\":\"2\",\"regex\":\".*\\\\.pdf\"},{\"docClassName\":\"Brak\",\"noOfDocs\":\"1\"}]")
					.getContentAsString();
			assertTrue(ok, ok.contains("\"success\":true"));
			// With conditionType >= and no regex, all three Faktury documents count, and the
			// answer reports 3.
			String tooMany = call(new VerifyProcessDocuments(), "POST", "processId", "p1", "activityId", "a1", "toVerify",
					"[{\"docClassName\":\"Faktury\",\"noOfDocs\":\"2\",\"conditionType\":\">=\"}]").getContentAsString();
			assertTrue(tooMany, tooMany.contains("Do klasy dokumentów o nazwie Faktury podłączono 3 dokumentów."));
			// p2 has no document of the class: an at-most condition passes, an exact one names the class
			String atMost = call(new VerifyProcessDocuments(), "POST", "processId", "p2", "activityId", "a1", "toVerify",
					"[{\"docClassName\":\"Faktury\",\"noOfDocs\":\"2\",\"conditionType\":\">=\"}]").getContentAsString();
			assertTrue(atMost, atMost.contains("\"success\":true"));
			String exactly = call(new VerifyProcessDocuments(), "POST", "processId", "p2", "activityId", "a1", "toVerify",
					"[{\"docClassName\":\"Faktury\",\"noOfDocs\":\"2\"}]").getContentAsString();
			assertTrue(exactly, exactly.contains("Nie podłączono żadnego dokumentu do klasy dokumentów o nazwie Faktury."));
		}
	}
}
