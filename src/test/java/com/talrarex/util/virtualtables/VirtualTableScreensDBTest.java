/*
 * Drives the virtual-table admin servlets against a schema built for this class from the
 * virtual-tables SQL script. setJsonChanges creates tables, columns and rows from grid edits, and
 * getJsonColumns lists the columns back. fileUpload fills a table from a semicolon-separated text
 * file, and a data chooser then reads that table with a criterion and paging. setUp must run
 * first, because the servlets, VRecord and VTManager reach the database through the bound data
 * source and the session factory. Each test uses its own table id, so no test depends on another's
 * rows.
 */
package com.talrarex.util.virtualtables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.TestSchema;
import com.talrarex.database.virtualtables.Column;
import com.talrarex.database.virtualtables.Table;
import com.talrarex.servlet.virtualtables.fileUpload;
import com.talrarex.servlet.virtualtables.getJsonColumns;
import com.talrarex.servlet.virtualtables.setJsonChanges;
import com.talrarex.util.extension.procesKorespondencjiPrzychodzacej.DC_rodzaj_przesylki_pkp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * The virtual tables through their admin servlets and a data chooser of 010: tables and columns made on the
 * screens, listed back, filled from a text file and read by the chooser page by page.
 */
public class VirtualTableScreensDBTest {
	private static final String SCHEMA = "test_vt_screens";
	private static SessionFactory sessionFactory;

	@BeforeClass
	public static void setUp() throws Exception {
		// The schema and its tables exist before the data source is bound and the Hibernate
		// configuration is built, and only Table and Column are mapped.
		TestSchema.create(SCHEMA, "src/main/resources/sql/50-virtualtables.sql");
		TestSchema.bindDataSource(SCHEMA);
		Configuration cfg = TestSchema.configuration(SCHEMA, "validate", Table.class, Column.class);
		sessionFactory = TestSchema.sessionFactory(cfg);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// The factory is closed and the schema dropped only if setUp got as far as building the
		// factory.
		if (sessionFactory != null) {
			sessionFactory.close();
			TestSchema.drop(SCHEMA);
		}
	}

	/**
	 * Sends one batch of grid edits with the session user admin; deleted is always an empty list,
	 * so these tests only add or change. The response text is returned so that callers can search
	 * it for the servlet's status markers.
	 */
	private static String post(String type, String tableId, String modified) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/setJsonChanges");
		request.getSession().setAttribute("username", "admin");
		request.setParameter("type", type);
		request.setParameter("jsonString", "{type:'" + type + "', tableId:'" + tableId + "', deleted:[], modified:" + modified + "}");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new setJsonChanges().doPost(request, response);
		return response.getContentAsString();
	}

	/**
	 * Creates a table whose name equals its id, then one column per argument with the id as given
	 * and the name upper-cased, and asserts the servlet reported columns.length columns done and 0
	 * in the second count; for "kod", "opis" it sends [{id:'kod', name:'KOD'},{id:'opis',
	 * name:'OPIS'}] and expects changes_done_columns(2,0).
	 */
	private static void makeTable(String tableId, String... columns) throws Exception {
		post("tablesGrid", "", "[{id:'" + tableId + "', name:'" + tableId + "'}]");
		StringBuilder cols = new StringBuilder();
		for (String c : columns) {
			// The first column opens the array because cols is still empty; each later column is
			// preceded by a comma, and the caller appends the closing bracket.
			cols.append(cols.length() == 0 ? "[" : ",").append("{id:'").append(c).append("', name:'").append(c.toUpperCase()).append("'}");
		}
		assertTrue(post("columnsGrid", tableId, cols + "]").contains("changes_done_columns(" + columns.length + ",0)"));
	}

	@Test
	public void theScreensMakeTablesColumnsAndRowsThatTheColumnsServletLists() throws Exception {
		makeTable("vt_a", "kod", "opis");
		// Two columns with the same id in one batch are refused with a message naming the
		// duplicate, and the table keeps only its two columns, as the listing below checks.
		assertTrue(post("columnsGrid", "vt_a", "[{id:'x'},{id:'x'}]").contains("zduplikowany + 'x'"));
		// brak is not a column of vt_a, and the stored first row holds only kod and opis, so
		// unknown keys are dropped; the second row sets only kod and comes back with only that
		// key.
		post("valuesGrid", "vt_a", "[{kod:'K1', opis:'pierwszy', brak:'-'}, {kod:'K2'}]");
		// An id addresses an existing row: id '0' is the first row added, and only opis changes
		// while kod K1 stays.
		post("valuesGrid", "vt_a", "[{id:'0', opis:'zmieniony'}]");
		List<Record> rows = VRecord.getRecords("vt_a");
		assertEquals(2, rows.size());
		assertEquals(Map.of("kod", "K1", "opis", "zmieniony"), rows.get(0).getValues());
		assertEquals(Map.of("kod", "K2"), rows.get(1).getValues());

		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/getJsonColumns");
		request.setParameter("tableId", "vt_a");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new getJsonColumns().doGet(request, response);
		// The columns come back in creation order, with the id as given, the name as stored
		// (upper-cased) and type String for a column made without a type.
		org.json.JSONArray columns = new JSONObject(response.getContentAsString()).getJSONArray("columns");
		assertEquals(2, columns.length());
		assertEquals("kod", columns.getJSONObject(0).getString("id"));
		assertEquals("OPIS", columns.getJSONObject(1).getString("name"));
		assertEquals("String", columns.getJSONObject(1).getString("type"));
	}

	@Test
	public void aTextFileFillsTheTableThatTheDataChooserPagesThrough() throws Exception {
		// The table id has to be the one the DC_rodzaj_przesylki_pkp chooser reads, since the
		// chooser below is given no table name.
		makeTable("tab_kp_rodzaje_przesylek", "lp", "rodzaj_przesylki");
		String boundary = "b0undary";
		// The multipart body is built by hand: a tableId field and a file part, where the first
		// line names the columns and the three lines after it become rows.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"tableId\"\r\n\r\ntab_kp_rodzaje_przesylek\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"rodzaje.txt\"\r\nContent-Type: text/plain\r\n\r\n"
				+ "lp;rodzaj_przesylki\n1;list polecony\n2;paczka\n3;list zwykly\n\r\n--" + boundary + "--\r\n";
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/fileUpload");
		request.setContentType("multipart/form-data; boundary=" + boundary);
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		request.getSession().setAttribute("username", "admin");
		MockHttpServletResponse response = new MockHttpServletResponse();
		fileUpload servlet = new fileUpload();
		// The servlet is initialised with an empty config before doPost, as a container would do.
		servlet.init(new MockServletConfig());
		servlet.doPost(request, response);
		// The response text is the failure message, so a failed upload shows what the servlet
		// answered.
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("success : true"));
		// Three data lines give three rows; the header line is not counted.
		assertEquals(3, VTManager.getTable("tab_kp_rodzaje_przesylek").getRows());

		DC_rodzaj_przesylki_pkp chooser = new DC_rodzaj_przesylki_pkp();
		Map<String, String> criteria = new HashMap<String, String>();
		// The criterion "list" matches two of the three kinds, "list polecony" and "list zwykly".
		criteria.put("GetDataChooserContentServlet_parameter_query", "list");
		// With both paging arguments at 1 a single row comes back, "list zwykly", holding only
		// rodzaj_przesylki and not lp.
		List<HashMap<String, String>> page = chooser.getDataChooserResult(1, 1, null, null, criteria, new HashMap<String, String>());
		assertEquals(new ArrayList<Object>(List.of(Map.of("rodzaj_przesylki", "list zwykly"))), new ArrayList<Object>(page));
		// The size counts every match of the criterion, 2, not just the one-row page.
		assertEquals(2, chooser.getDataChooserResultSize(criteria, null));
	}

	@Test
	public void blankLinesOfATextFileAreNeitherStoredNorCounted() throws Exception {
		makeTable("vt_blank", "lp", "nazwa");
		// The file has an empty line between its two data rows, and that line yields neither a
		// record nor a counted row.
		String body = "--b0\r\nContent-Disposition: form-data; name=\"tableId\"\r\n\r\nvt_blank\r\n--b0\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\nlp;nazwa\n1;a\n\n2;b\n\r\n--b0--\r\n";
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/fileUpload");
		request.setContentType("multipart/form-data; boundary=b0");
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		// No username is set on this session, and the upload still stores both rows.
		fileUpload servlet = new fileUpload();
		servlet.init(new MockServletConfig());
		servlet.doPost(request, new MockHttpServletResponse());
		assertEquals(2, VRecord.getRecords("vt_blank").size());
		assertEquals(2, VTManager.getTable("vt_blank").getRows());
	}
}
