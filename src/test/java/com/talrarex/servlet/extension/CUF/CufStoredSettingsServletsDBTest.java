/*
 * Starts one schema for the whole class with the mapping file and the entity classes the settings
 * code uses. It installs the data source and a plugin class loader registry as beans and starts
 * the sample process, whose ids the template servlets receive. Servlets are driven through call,
 * which builds a POST from name/value pairs and an optional session user and returns the body
 * text; the sibling class reuses it. Every test writes into the same schema, so each uses its own
 * tab title, user or name prefix to keep counts and defaults apart. Data sets go through the save
 * servlet, while templates, queries and list definitions are written directly through a service or
 * a Hibernate session.
 */
package com.talrarex.servlet.extension.CUF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrarex.CUF.CufDb;
import com.talrarex.CUF.database.formTemplate.FormTemplate;
import com.talrarex.CUF.database.formTemplate.FromTemplateService;
import com.talrarex.CUF.database.sortInfo.SortInfo;
import com.talrarex.CUF.database.sortInfo.SortInfoDaoImpl;
import com.talrarex.CUF.database.sortInfo.SortInfoService;
import com.talrarex.CUF.database.storage.DynamicTableStorageManager;

import javax.servlet.http.HttpServlet;

import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The jobs that keep their definitions and a user's settings of a form in the program's CUF tables: the servlets of the
 * saved data sets of a dynamic table, the sorting of a table and the form templates of a task of the sample process;
 * the data chooser that runs a stored query, and the connection to an external database that such a query names.
 */
public class CufStoredSettingsServletsDBTest {

	/**
	 * Schema name passed to both CufDb.start and CufDb.stop.
	 */
	private static final String SCHEMA = "test_h008_cuf_settings";
	private static SessionFactory sf;
	private static String processId;
	private static String activityId;
	private static com.valdador.pwfl.util.TestBeans beans;

	@BeforeClass
	public static void start() throws Exception {
		// Besides the five entity classes, the list definition mapping file is loaded, which the
		// export checks save into through a session.
		sf = CufDb.start(SCHEMA, new String[] { "hbm/ListConf.hbm.xml" }, SortInfo.class, FormTemplate.class,
				com.talrarex.CUF.database.storage.DynamicTableStorage.class,
				com.talrarex.CUF.database.queryDataChooser.QueryDataChooser.class,
				com.talrarex.CUF.database.externalDBConf.ExternalDBConf.class);
		// Beans are closed in stop before the schema is handed back.
		beans = com.valdador.pwfl.util.TestBeans.install("dataSource", com.valdador.pwfl.database.DataSourceFactory.getDataSource(),
				"pluginClassLoaderRegistry", new com.valdador.pwfl.reflection.PluginClassLoaderRegistry());
		// Sample process and activity ids, sent by the form template servlet calls.
		String[] ids = CufDb.startSample(null);
		processId = ids[0];
		activityId = ids[1];
	}

	@AfterClass
	public static void stop() throws Exception {
		if (beans != null) {
			beans.close();
		}
		CufDb.stop(SCHEMA, sf);
	}

	/**
	 * Params alternate name and value, so an odd count fails on params[i + 1] with
	 * ArrayIndexOutOfBoundsException; a null user leaves the session without a username attribute.
	 */
	static String call(HttpServlet servlet, String user, String... params) throws Exception {
		// Path is a slash plus the servlet's simple class name, such as /SaveSortInfo.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/" + servlet.getClass().getSimpleName());
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		if (user != null) {
			request.getSession().setAttribute("username", user);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		// service routes the POST to the servlet's doPost, as HttpServlet does.
		servlet.service(request, response);
		return response.getContentAsString();
	}

	/** Saves a two-row data set "name" of table "tab" for anna through the save servlet. */
	private static String save(String name, String tab, boolean asDefault) throws Exception {
		// Content rows are split on <row> and cells on <col>; the first row holds the captions
		// Item and Qty, and the two rows after it are what the checks count as records. The owner
		// goes as a parameter, not as a session user.
		return call(new DynamicTableStorageSave(), null, "storageName", name, "username", "anna", "tabTitle", tab,
				"colIds", "item;qty", "setAsDefault", String.valueOf(asDefault),
				"content", "Item<col>Qty<row>pen<col>2<row>ink<col>5");
	}

	@Test
	public void saveStoresEachCellOfTheRowsUnderTheColumnIds() throws Exception {
		String json = save("stock", "t-save", false);
		assertTrue(json, json.contains("\"success\":true"));
		assertEquals(2, DynamicTableStorageManager.getDynamicTableStorageNoOfRecords("stock", "anna", "t-save"));
		// A second save of stock for the same owner and tab is refused, and the answer holds the
		// already-exists message.
		assertTrue(save("stock", "t-save", false).contains("już istnieje"));
	}

	@Test
	public void loadGivesTheRowsInTheOrderOfTheAskedColumns() throws Exception {
		save("stock", "t-load", false);
		// Columns are asked as qty;item, the reverse of the saved order, so each row comes back
		// quantity first: 2 then pen, 5 then ink, joined by @col@ and @row@.
		String json = call(new DynamicTableStorageLoad(), null, "storageName", "stock", "owner", "anna", "tabTitle", "t-load",
				"colIds", "qty;item");
		assertTrue(json, json.contains("2@col@pen@row@5@col@ink"));
	}

	@Test
	public void getRecordsListsEveryRowAsColumnValues() throws Exception {
		save("stock", "t-rec", false);
		String json = call(new DynamicTableStorageGetRecords(), null, "storageName", "stock", "owner", "anna", "tabTitle", "t-rec");
		assertTrue(json, json.contains("\"success\":true"));
		assertTrue(json, json.contains("pen") && json.contains("ink"));
	}

	@Test
	public void getAllListsTheOwnersDataSetsWithTheirSizeAndDefault() throws Exception {
		save("stock", "t-all", true);
		save("other", "t-all", false);
		// limitByUser true narrows the list to anna's sets of tab t-all; size and default flag
		// come back as strings, and the owner appears as anna (login).
		String json = call(new DynamicTableStorageGetAll(), null, "username", "anna", "limitByUser", "true", "tabTitle", "t-all");
		assertTrue(json, json.contains("\"storageName\":\"stock\""));
		assertTrue(json, json.contains("\"storageName\":\"other\""));
		assertTrue(json, json.contains("\"noOfRecords\":\"2\""));
		assertTrue(json, json.contains("\"isDefaultStorage\":\"true\""));
		assertTrue(json, json.contains("anna (login)"));
	}

	@Test
	public void getColumnIdsGivesTheColumnsOfTheDataSet() throws Exception {
		save("stock", "t-cols", false);
		String json = call(new DynamicTableStorageGetColumnIds(), null, "storageName", "stock", "owner", "anna", "tabTitle", "t-cols");
		assertTrue(json, json.contains("\"columnId\":\"item\"") && json.contains("\"columnId\":\"qty\""));
	}

	@Test
	public void getDefaultNameGivesTheDefaultDataSetOrSaysThereIsNone() throws Exception {
		// Asked before any save on t-def, the servlet answers that no default set exists.
		String none = call(new DynamicTableStorageGetDefaultName(), null, "username", "anna", "tabTitle", "t-def");
		assertTrue(none, none.contains("Brak domyślnego zestawu danych"));
		save("stock", "t-def", true);
		String json = call(new DynamicTableStorageGetDefaultName(), null, "username", "anna", "tabTitle", "t-def");
		assertTrue(json, json.contains("\"storageName\":\"stock\""));
	}

	@Test
	public void setDefaultMovesTheDefaultToTheNamedDataSet() throws Exception {
		// first is saved as default and second is not; SetDefault then moves the default to
		// second, as the manager's lookup confirms.
		save("first", "t-set", true);
		save("second", "t-set", false);
		String json = call(new DynamicTableStorageSetDefault(), null, "storageName", "second", "owner", "anna", "tabTitle", "t-set");
		assertTrue(json, json.contains("\"success\":true"));
		assertEquals("second", DynamicTableStorageManager.getDefaultDynamicTableStorageNameForUser("anna", "t-set"));
	}

	@Test
	public void deleteRemovesTheDataSet() throws Exception {
		save("stock", "t-del", false);
		String json = call(new DynamicTableStorageDelete(), null, "storageName", "stock", "owner", "anna", "tabTitle", "t-del");
		assertTrue(json, json.contains("\"success\":true"));
		// The check is by name, owner and tab title.
		assertFalse(DynamicTableStorageManager.exists("stock", "anna", "t-del"));
	}

	@Test
	public void saveSortInfoKeepsTheLoggedUsersSortingThatGetSortInfoGivesBack() throws Exception {
		// sortData is stored as the given JSON text; the owner comes from the session user anna,
		// not from a parameter.
		String saved = call(new SaveSortInfo(), "anna", "activityId", "a1", "processId", "p1", "tableId", "grid",
				"sortData", "[{\"property\":\"qty\",\"direction\":\"DESC\"}]");
		assertTrue(saved, saved.contains("\"status\":0"));
		// Looks the record up by activity, process, table and user, in that order.
		SortInfo si = new SortInfoService(new SortInfoDaoImpl()).get("a1", "p1", "grid", "anna");
		assertTrue(si.getSortData(), si.getSortData().contains("DESC"));
		String json = call(new GetSortInfo(), "anna", "activityId", "a1", "processId", "p1", "tableId", "grid");
		assertTrue(json, json.contains("\"status\":0") && json.contains("DESC"));
	}

	private static void template(String name, String user) throws Exception {
		template(name, user, null);
	}

	private static void template(String name, String user, String category) throws Exception {
		template(name, user, category, false);
	}

	/**
	 * Saves straight through the service, without a servlet, for activity definition review of
	 * process definition sample_process; the data JSON carries the name. The shorter overloads
	 * pass a null category and false default.
	 */
	private static void template(String name, String user, String category, boolean asDefault) throws Exception {
		FormTemplate ft = new FormTemplate();
		ft.setDefault(asDefault);
		ft.setCategory(category);
		ft.setTemplateName(name);
		ft.setActivityDefId("review");
		ft.setProcessDefId("sample_process");
		ft.setUserId(user);
		ft.setData("{\"comment\":\"" + name + "\"}");
		new FromTemplateService().save(ft);
	}

	@Test
	public void getAllFormTemplateListsTheUsersTemplatesOfTheTask() throws Exception {
		template("mine", "anna");
		template("theirs", "bob");
		// Only the session user's templates are listed by default; fromAllUsers true adds those of
		// other users, such as bob's theirs.
		String json = call(new GetAllFormTemplate(), "anna", "activityId", activityId, "processId", processId);
		assertTrue(json, json.contains("\"templateName\":\"mine\""));
		assertFalse(json, json.contains("theirs"));
		String all = call(new GetAllFormTemplate(), "anna", "activityId", activityId, "processId", processId, "fromAllUsers", "true");
		assertTrue(all, all.contains("theirs"));
	}

	@Test
	public void setDefaultFormTemplateMakesItTheOneGetFormTemplateGives() throws Exception {
		// Neither is saved as default, so GetFormTemplate without a name can only give fancy once
		// SetDefault has marked it.
		template("plain", "carl");
		template("fancy", "carl");
		String set = call(new SetDefaultFormTemplate(), "carl", "activityId", activityId, "processId", processId,
				"templateName", "fancy", "userId", "carl");
		assertTrue(set, set.contains("\"status\":0"));
		String json = call(new GetFormTemplate(), "carl", "activityId", activityId, "processId", processId);
		assertTrue(json, json.contains("\"templateName\":\"fancy\""));
		// With templateName and userId given, GetFormTemplate returns that template rather than
		// the default.
		String named = call(new GetFormTemplate(), "carl", "activityId", activityId, "processId", processId,
				"templateName", "plain", "userId", "carl");
		assertTrue(named, named.contains("\"templateName\":\"plain\""));
	}

	@Test
	public void setDefaultFormTemplateKeepsTheDefaultOfAnotherUser() throws Exception {
		// jan's default is first; carl, logged in, asks to make jan's second the default, gets
		// status -1, and first stays jan's default for a null category.
		template("first", "jan", null, true);
		template("second", "jan");
		String set = call(new SetDefaultFormTemplate(), "carl", "activityId", activityId, "processId", processId,
				"templateName", "second", "userId", "jan");
		assertTrue(set, set.contains("\"status\":-1"));
		assertEquals("first", new FromTemplateService().getDefault("sample_process", "jan", null).getTemplateName());
	}

	/** The form template controller (/api/cuf/form/templates…): a task's default template of the user is the one it gives. */
	@Test
	public void theFormTemplateControllerGivesTheDefaultTemplateOfTheTask() throws Exception {
		template("short", "erin");
		template("long", "erin");
		// The request with erin in its session is bound to the thread for the controller's calls,
		// and is reset in finally so later code on the thread does not see it.
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.getSession().setAttribute("username", "erin");
		org.springframework.web.context.request.RequestContextHolder.setRequestAttributes(
				new org.springframework.web.context.request.ServletRequestAttributes(request));
		try {
			com.valdador.cuf.web.controller.form.FormTemplateController controller = new com.valdador.cuf.web.controller.form.FormTemplateController();
			// Neither helper template is a default, so the first lookup gives 404; updateTemplate
			// then marks long as default and the same lookup returns it.
			assertEquals(404, controller.getDefaultTemplate("erin", "sample_process", "review").getStatusCodeValue());
			com.valdador.cuf.web.dto.form.FormTemplateDto dto = new com.valdador.cuf.web.dto.form.FormTemplateDto();
			dto.setName("long");
			dto.setOwner("erin");
			dto.setProcessType("sample_process");
			dto.setActivityType("review");
			dto.setDefaultTemplate(true);
			controller.updateTemplate(dto);
			assertEquals("long", controller.getDefaultTemplate("erin", "sample_process", "review").getBody().getName());
		} finally {
			org.springframework.web.context.request.RequestContextHolder.resetRequestAttributes();
		}
	}

	/** /api/cuf/form/templates/query?category=: the user's templates of that category, by their plain names. */
	@Test
	public void theTemplateQueryFindsTheTemplatesOfACategory() throws Exception {
		template("inv-1", "fay", "invoices");
		template("inv-2", "fay", "invoices");
		template("other", "fay", "orders");
		// Null process and activity types leave the owner and category as filters; two of fay's
		// three templates are in invoices.
		java.util.List<com.valdador.cuf.web.dto.form.FormTemplateDto> found = new com.valdador.cuf.web.controller.form.FormTemplateController()
				.queryTemplate("fay", null, null, "invoices");
		assertEquals(2, found.size());
		assertTrue(found.get(0).getName(), found.get(0).getName().startsWith("inv-"));
	}

	@Test
	public void aNewDefaultOfOneCategoryKeepsTheDefaultOfACategoryEndingTheSame() throws Exception {
		// presales ends with sales; making main the sales default must leave pre as the presales
		// default.
		template("pre", "hal", "presales", true);
		template("main", "hal", "sales", true);
		assertEquals("pre", new FromTemplateService().getDefault("sample_process", "hal", "presales").getTemplateName());
	}

	@Test
	public void deleteFormTemplateRemovesTheNamedTemplate() throws Exception {
		template("old", "dora");
		String json = call(new DeleteFormTemplate(), "dora", "activityId", activityId, "processId", processId,
				"templateName", "old", "userId", "dora");
		assertTrue(json, json.contains("\"status\":0"));
		assertEquals(0, new FromTemplateService().getAll("review", "sample_process", "dora").size());
	}

	@Test
	public void deleteFormTemplateKeepsTheTemplateOfAnotherUser() throws Exception {
		template("kept", "ivan");
		// dora, logged in, names ivan's template and gets status -1; ivan still has his one
		// template.
		String json = call(new DeleteFormTemplate(), "dora", "activityId", activityId, "processId", processId,
				"templateName", "kept", "userId", "ivan");
		assertTrue(json, json.contains("\"status\":-1"));
		assertEquals(1, new FromTemplateService().getAll("review", "sample_process", "ivan").size());
	}

	/**
	 * Stores a chooser query whose single placeholder is bound from the typed text as a string
	 * (DCKEY), with a separate count query for the total. With external set, it is flagged TRUE,
	 * names that configuration and names ExternalDBIntegration as the class that runs it.
	 */
	private static void query(String name, String external) throws Exception {
		com.talrarex.CUF.database.queryDataChooser.QueryDataChooser q = new com.talrarex.CUF.database.queryDataChooser.QueryDataChooser();
		q.setName(name);
		q.setQuery("select templatename as \"Nazwa\", userid as \"Kto\" from pm_cuf_formtemplates where templatename like ? order by 1");
		q.setCountQuery("select count(*) from pm_cuf_formtemplates where templatename like ?");
		q.setParameters("DCKEY:string");
		if (external != null) {
			q.setExternalDB("TRUE");
			q.setExternalDBConfName(external);
			q.setFullClassName(com.talrarex.CUF.util.form.querydatachooser.ExternalDBIntegration.class.getName());
		}
		org.hibernate.Session s = com.talrarex.CUF.util.extension.CUFHibernateUtil.getSession();
		s.beginTransaction();
		s.save(q);
		s.getTransaction().commit();
		s.close();
	}

	/**
	 * Asks for up to 10 rows from item 0, passing the typed text and the query name through the
	 * two single-entry maps; the other two arguments are null.
	 */
	private static java.util.List<java.util.Map<String, String>> choose(String name, String text) {
		return new com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser().getDataChooserResult(0, 10, null, null,
				java.util.Collections.singletonMap("GetDataChooserContentServlet_parameter_query", text),
				java.util.Collections.singletonMap("NameForQuery", name));
	}

	@Test
	public void executeQueryDataChooserRunsTheStoredQueryWithTheTypedText() throws Exception {
		template("query-a", "eve");
		template("query-b", "eve");
		query("templates", null);
		java.util.List<java.util.Map<String, String>> rows = choose("templates", "query-%");
		assertEquals(2, rows.size());
		// The quoted aliases Nazwa and Kto are read back under lower-case keys; order by 1 puts
		// query-a first.
		assertEquals("query-a", rows.get(0).get("nazwa"));
		assertEquals("eve", rows.get(0).get("kto"));
		// A new instance with null arguments still gives 2, so the count of the last search is
		// kept outside the instance.
		assertEquals(2, new com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser().getDataChooserResultSize(null, null));
	}

	/** A second user's search while the first user's request is between its rows and its total. */
	@Test
	public void executeQueryDataChooserTotalIsThatOfTheRequestsOwnSearch() throws Exception {
		template("count-a", "ola");
		template("count-b", "ola");
		query("counts", null);
		choose("counts", "count-%");
		// The other thread searches count-a, whose total would be 1; the main thread's total must
		// stay 2, from its own count-% search.
		Thread other = new Thread(() -> choose("counts", "count-a"));
		other.start();
		other.join();
		assertEquals(2, new com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser().getDataChooserResultSize(null, null));
	}

	@Test
	public void executeQueryDataChooserKeepsThePageItsQueryCutItself() throws Exception {
		template("page-a", "gus");
		template("page-b", "gus");
		com.talrarex.CUF.database.queryDataChooser.QueryDataChooser q = new com.talrarex.CUF.database.queryDataChooser.QueryDataChooser();
		q.setName("pages");
		// The query pages itself: limit and offset are bound from the chooser's page size and
		// start item, after the typed text.
		q.setQuery("select templatename as \"Nazwa\" from pm_cuf_formtemplates where templatename like ? order by 1 limit ? offset ?");
		q.setCountQuery("select count(*) from pm_cuf_formtemplates where templatename like ?");
		q.setParameters("DCKEY:string,limit,startItem");
		com.talrarex.CUF.database.queryDataChooser.QueryDataChooserManager.save(q);
		// Start item 1 and size 1 make the query return only page-b; the assertion expects that
		// single row kept as the query gave it, not cut again by the chooser.
		java.util.List<java.util.Map<String, String>> rows = new com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser().getDataChooserResult(1, 1,
				null, null, java.util.Collections.singletonMap("GetDataChooserContentServlet_parameter_query", "page-%"),
				java.util.Collections.singletonMap("NameForQuery", "pages"));
		assertEquals("[{nazwa=page-b}]", String.valueOf(rows));
	}

	@Test
	public void externalDbIntegrationConnectsToTheDatabaseOfItsConfiguration() throws Exception {
		// Points the configuration named self back at the test schema with the test credentials,
		// so the external path reads rows this class writes.
		com.talrarex.CUF.database.externalDBConf.ExternalDBConf conf = new com.talrarex.CUF.database.externalDBConf.ExternalDBConf();
		conf.setExternalDBConfName("self");
		conf.setDriver("org.postgresql.Driver");
		conf.setUrl(com.talrarex.database.TestSchema.url(SCHEMA));
		conf.setLogin(com.talrarex.database.TestSchema.USER);
		conf.setPassword(com.talrarex.database.TestSchema.PASSWORD);
		org.hibernate.Session s = com.talrarex.CUF.util.extension.CUFHibernateUtil.getSession();
		s.beginTransaction();
		s.save(conf);
		s.getTransaction().commit();
		s.close();
		// The connection must open on the test schema itself; try-with-resources closes it before
		// the query runs.
		try (java.sql.Connection c = new com.talrarex.CUF.util.form.querydatachooser.ExternalDBIntegration().GetExternalDBConnection("self")) {
			assertEquals(SCHEMA, c.getSchema());
		}
		template("ext-z", "finn");
		query("external", "self");
		// The stored query runs through ExternalDBIntegration with configuration self and finds
		// finn's ext-z template.
		assertEquals("finn", choose("external", "ext-%").get(0).get("kto"));
	}

	@Test
	public void storageFromTemplateConverterTurnsEachDataSetIntoATemplateOfTheMappedTask() throws Exception {
		// Removes the data sets other tests saved into this schema, so the converter's report
		// counts only the one saved below.
		for (com.talrarex.CUF.database.storage.DynamicTableStorage old : DynamicTableStorageManager.getAll()) {
			DynamicTableStorageManager.delete(old);
		}
		call(new DynamicTableStorageSave(), null, "storageName", "stock", "username", "gina", "tabTitle", "t-conv",
				"colIds", "item;qty", "content", "Item<col>Qty<row>pen<col>2");
		// The spec gives the tab title, then the process and activity definitions, as the later
		// lookup by review and sample_process for gina shows; the report counts 1/1.
		String result = new com.talrarex.CUF.database.storage.StorageFromTemplateConverter().convert("t-conv:sample_process:review");
		assertEquals("Przetworzono 1/1 szablonów", result);
		java.util.List<FormTemplate> made = new FromTemplateService().getAll("review", "sample_process", "gina");
		assertEquals(1, made.size());
		// The made template's name contains the data set's name.
		assertTrue(made.get(0).getTemplateName(), made.get(0).getTemplateName().contains("stock"));
	}

	@Test
	public void exportDBTableToXlsWritesTheTableOfTheListDefinition() throws Exception {
		try (java.sql.Connection c = com.valdador.pwfl.database.DataSourceFactory.getDataSource().getConnection();
				java.sql.Statement st = c.createStatement()) {
			st.execute("create table towary (nazwa varchar(50), ilosc integer)");
			st.execute("insert into towary values ('pióro', 2)");
		}
		// Columns and their types are ;-separated lists in matching order.
		java.io.File xls = exportList("Towary", "towary", "nazwa;ilosc", "varchar;integer");
		org.apache.poi.ss.usermodel.Sheet sheet = org.apache.poi.ss.usermodel.WorkbookFactory.create(xls).getSheetAt(0);
		// Row 0 holds the column names and row 1 the first record, with the integer column written
		// as a numeric cell.
		assertEquals("nazwa", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("pióro", sheet.getRow(1).getCell(0).getStringCellValue());
		assertEquals(2, (int) sheet.getRow(1).getCell(1).getNumericCellValue());
		xls.delete();
	}

	@Test
	public void exportDBTableToXlsWritesThousandsOfTimestampsAtTheirHour() throws Exception {
		try (java.sql.Connection c = com.valdador.pwfl.database.DataSourceFactory.getDataSource().getConnection();
				java.sql.Statement st = c.createStatement()) {
			st.execute("create table wizyty (kiedy timestamp)");
			// Every row holds the same timestamp; row 4100 of the sheet is the last record, since
			// row 0 holds the column names, and it must still read 12:30 in the local formatter.
			st.execute("insert into wizyty select timestamp '2020-01-02 12:30:00' from generate_series(1, 4100)");
		}
		java.io.File xls = exportList("Wizyty", "wizyty", "kiedy", "timestamp");
		org.apache.poi.ss.usermodel.Sheet sheet = org.apache.poi.ss.usermodel.WorkbookFactory.create(xls).getSheetAt(0);
		assertEquals("2020-01-02 12:30", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(sheet.getRow(4100).getCell(0).getDateCellValue()));
		xls.delete();
	}

	/** Saves a list definition of the table and exports it with ExportDBTableToXls to a temporary file. */
	private static java.io.File exportList(String list, String table, String columns, String types) throws Exception {
		// The definition ties a list name to a table and its columns; ExportDBTableToXls is then
		// asked by the list name, not by the table.
		com.talrarex.CUF.database.dataFileSync.ListConf conf = new com.talrarex.CUF.database.dataFileSync.ListConf();
		conf.setListName(list);
		conf.setTableName(table);
		conf.setColumns(columns);
		conf.setColumnsTypes(types);
		org.hibernate.Session s = com.talrarex.CUF.util.extension.CUFHibernateUtil.getSession();
		s.beginTransaction();
		s.save(conf);
		s.getTransaction().commit();
		s.close();
		// Temporary file prefixed with the table name; the callers delete it once they have read
		// it.
		java.io.File xls = java.io.File.createTempFile(table, ".xls");
		new com.talrarex.CUF.util.PlannedExternalTask.ExportDBTableToXls().exportToXls(list, xls.getPath());
		return xls;
	}
}
