/*
 * Creates a schema holding a table of four rows, three of them in Gdansk, and wires the finder
 * chain by hand: a query executor on the test session factory, an SQL finder given that executor,
 * and the controller given that finder. It then posts a JSON query with a named parameter through
 * standalone MockMvc. With start 1 and limit 1, the test expects total 3 and the single row Delta,
 * the second of Alfa, Delta, Gamma in name order, so start counts from zero. The schema is dropped
 * once after all tests.
 */
package com.valdador.cuf.web.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.TestSchema;
import com.valdador.pwfl.search.sql.SQLFinderImpl;
import com.valdador.pwfl.util.QueryExecutorImpl;

/**
 * The CUF finder's SQL route (POST cuf/finder/sql) as a page calls it: the query with its named
 * parameters and paging runs on the program's database and comes back as the rows of the page with
 * the count of all matching rows.
 */
public class FinderControllerDBTest {

	/**
	 * This schema name belongs to this class alone; it is created before all tests and dropped
	 * after them.
	 */
	private static final String SCHEMA = "test_h006_finder";
	private static SessionFactory sessionFactory;

	@BeforeClass
	public static void create() throws Exception {
		TestSchema.create(SCHEMA);
		sessionFactory = TestSchema.configuration(SCHEMA, "none").buildSessionFactory();
		Session s = sessionFactory.openSession();
		try {
			s.beginTransaction();
			s.createSQLQuery("create table kontrahenci (nazwa varchar(50), miasto varchar(30))").executeUpdate();
			// Three of the four rows match miasto = Gdansk, which gives the expected total of 3;
			// sorted by name they are Alfa, Delta, Gamma.
			s.createSQLQuery("insert into kontrahenci values ('Alfa', 'Gdansk'), ('Beta', 'Gdynia'), ('Gamma', 'Gdansk'), "
					+ "('Delta', 'Gdansk')").executeUpdate();
			// The rows are committed so that the later session used by the request can see them.
			s.getTransaction().commit();
		} finally {
			s.close();
		}
	}

	@AfterClass
	public static void drop() throws Exception {
		// The factory is closed only if it was built; the schema is dropped in either case.
		if (sessionFactory != null) {
			sessionFactory.close();
		}
		TestSchema.drop(SCHEMA);
	}

	@Test
	public void sqlRouteGivesOnePageOfTheRowsAndTheirTotal() throws Exception {
		QueryExecutorImpl executor = new QueryExecutorImpl();
		executor.setSessionFactory(sessionFactory);
		SQLFinderImpl sqlFinder = new SQLFinderImpl();
		// The executor and the finder are set by field name, so the strings qe and sqlFinder must
		// match the target fields.
		ReflectionTestUtils.setField(sqlFinder, "qe", executor);
		FinderController controller = new FinderController();
		ReflectionTestUtils.setField(controller, "sqlFinder", sqlFinder);
		MockMvc mvc = MockMvcBuilders.standaloneSetup(controller).build();

		// A transaction is opened on the current session for the request and rolled back in
		// finally, so the test leaves the table as it was created.
		sessionFactory.getCurrentSession().beginTransaction();
		try {
			String json = mvc.perform(post("/cuf/finder/sql").contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
					.content("{\"query\":{\"query\":\"select nazwa from kontrahenci where miasto = :miasto order by nazwa\","
							+ "\"parameters\":{\"miasto\":\"Gdansk\"}},\"start\":1,\"limit\":1}"))
					.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
			Map<?, ?> page = new ObjectMapper().readValue(json, Map.class);
			// The raw JSON is used as the assertion message, so a failure shows the whole
			// response.
			assertEquals(json, 3, ((Number) page.get("total")).intValue());
			List<?> rows = (List<?>) page.get("data");
			assertEquals(json, 1, rows.size());
			assertEquals("Delta", ((Map<?, ?>) rows.get(0)).get("nazwa"));
		} finally {
			sessionFactory.getCurrentSession().getTransaction().rollback();
		}
	}
}
