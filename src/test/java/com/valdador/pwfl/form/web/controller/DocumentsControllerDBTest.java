/*
 * Runs DocumentsController over a real Hibernate schema and checks two endpoints: the template
 * list for a process definition and the refreshed document views of a task. The class setup
 * creates and binds the schema, starts a Spring context from the nested Database class, and saves
 * two templates. It then wires the service and the controller by reflection. The teardown closes
 * the context and drops the schema. The second test adds an activities table and two document
 * views. It then swaps the service's file finder for a proxy that returns four files, so the
 * response shows which file each view picks.
 */
package com.valdador.pwfl.form.web.controller;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.TestSchema;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.database.hibernate.SpringOrThreadSessionContext;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.DocumentTemplateServiceImpl;
import com.valdador.pwfl.archive.internal.DocumentTemplateDaoImpl;
import com.valdador.pwfl.form.service.internal.DocumentsServiceImpl;
import com.valdador.pwfl.form.util.FormUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.orm.hibernate4.HibernateTransactionManager;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/** The task form's documents (/form/documents/...): the document templates of the task's process. */
public class DocumentsControllerDBTest {

	private static final String SCHEMA = "test_formdocuments";

	/** Given to the context directly, not a @Configuration, so the program's component scan leaves it out. */
	@EnableTransactionManagement
	static class Database {
		@Bean
		public SessionFactory sessionFactory() {
			// Hibernate's create mode builds the tables for the annotated template class and for
			// the XML-mapped document views.
			org.hibernate.cfg.Configuration cfg = TestSchema.configuration(SCHEMA, "create", DocumentTemplateTable.class)
					.addResource("hbm/DocumentViewsTable.hbm.xml").setProperty("hibernate.current_session_context_class", SpringOrThreadSessionContext.class.getName());
			return TestSchema.sessionFactory(cfg);
		}

		@Bean
		public HibernateTransactionManager transactionManager(SessionFactory sf) {
			return TestSchema.transactionManager(sf);
		}

		@Bean
		public DocumentTemplateDaoImpl documentTemplateDao() {
			return new DocumentTemplateDaoImpl();
		}

		@Bean
		public DocumentTemplateServiceImpl documentTemplateService() {
			return new DocumentTemplateServiceImpl();
		}
	}

	private static AnnotationConfigApplicationContext spring;
	private static MockMvc mvc;
	private static DocumentsServiceImpl service;

	/**
	 * getDeclaredField looks only at the target's own class, so a field inherited from a
	 * superclass would raise NoSuchFieldException.
	 */
	private static void inject(Object target, String field, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	@BeforeClass
	public static void start() throws Exception {
		// Done before the context is built, because the context's constructor already creates the
		// SessionFactory bean.
		TestSchema.create(SCHEMA);
		TestSchema.bindDataSource(SCHEMA);
		spring = new AnnotationConfigApplicationContext(Database.class);
		// A plain session with its own transaction seeds two templates under different process
		// definitions, so the listing test can tell that it filters by processDefId.
		Session s = spring.getBean(SessionFactory.class).openSession();
		s.beginTransaction();
		s.save(new DocumentTemplateTable("Invoice note", "/templates/note.html", "invoices"));
		s.save(new DocumentTemplateTable("Contract", "/templates/contract.html", "contracts"));
		s.getTransaction().commit();
		s.close();
		service = new DocumentsServiceImpl();
		// The service is made with new rather than taken from the context, so its dependencies are
		// set by hand; the second test later replaces its fileFinder the same way.
		inject(service, "documentTemplateService", spring.getBean(DocumentTemplateService.class));
		DocumentsController controller = new DocumentsController();
		inject(controller, "documentsService", service);
		// Standalone MockMvc maps only this controller's handlers, without the program's web
		// configuration.
		mvc = MockMvcBuilders.standaloneSetup(controller).build();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (spring != null) {
			spring.close();
		}
		TestSchema.drop(SCHEMA);
	}

	@Test
	public void theTemplatesOfTheTasksProcessAreListed() throws Exception {
		String json = mvc.perform(MockMvcRequestBuilders.get("/form/documents/getDocumentTemplates").param("processDefId", "invoices")
				.accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString();
		// Counts "name" keys by splitting: one occurrence gives two pieces, so 1 means a single
		// template; the next line checks it is the invoices one.
		assertEquals(json, 1, json.split("\"name\"").length - 1);
		assertEquals(json, true, json.contains("\"name\":\"Invoice note\""));
	}

	@Test
	public void eachDescendingDocumentViewOfTheTaskShowsItsNewestFile() throws Exception {
		try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
				Statement st = c.createStatement()) {
			// Created through plain JDBC because the table is not in the Hibernate mapping. The
			// row ties activity a1 to process p1, and the proxy finder answers only for p1, so
			// files appear only if the service resolves the process through this row.
			st.execute("create table activities (id varchar(100), processid varchar(100))");
			st.execute("insert into activities values ('a1', 'p1')");
		}
		Session s = spring.getBean(SessionFactory.class).openSession();
		s.beginTransaction();
		// Two views for the same process definition, activity and user anna; their document class
		// values 7 and 8 match the classes given to the files below.
		s.save(new DocumentViewsTable("Faktury", "", "invoices", "review", "anna", 7L, true, 1, ""));
		s.save(new DocumentViewsTable("Umowy", "", "invoices", "review", "anna", 8L, true, 1, ""));
		s.getTransaction().commit();
		s.close();
		// the finder gives the task's files newest first
		List<WfFile> files = new ArrayList<>();
		// Builds files 4, 3, 2, 1 in that order. Ids 1 and 2 get class 7 and ids 3 and 4 get class
		// 8, so the first file of each class in list order is 2 and 4.
		for (long id = 4; id >= 1; id--) {
			WfFile file = new WfFile(id);
			file.setFileName("plik" + id + ".pdf");
			file.setDocumentClass(new DocumentClass(id <= 2 ? 7L : 8L));
			files.add(file);
		}
		inject(service, "fileFinder", Proxy.newProxyInstance(FileFinder.class.getClassLoader(), new Class<?>[] { FileFinder.class },
				(proxy, method, args) -> "getDocumentsFromActivity".equals(method.getName()) && "p1".equals(args[0]) ? new ArrayList<>(files) : null));
		String json = mvc.perform(MockMvcRequestBuilders.post("/form/documents/refreshView").param("processDefId", "invoices")
				.param("activityDefId", "review").param("activityId", "a1").sessionAttr(FormUtils.USERNAME_ATTRIBUTE, "anna"))
				.andReturn().getResponse().getContentAsString();
		// Each view shows the first file of its class in the finder's order: plik2 for class 7 and
		// plik4 for class 8. The later plik1 and plik3 must be absent.
		assertEquals(json, true, json.contains("plik2.pdf") && json.contains("plik4.pdf"));
		assertEquals(json, false, json.contains("plik1.pdf") || json.contains("plik3.pdf"));
	}
}
