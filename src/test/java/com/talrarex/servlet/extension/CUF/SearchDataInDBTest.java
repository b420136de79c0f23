/*
 * Runs the SearchDataInDB servlet against a schema holding a three-row clients table that start
 * creates with plain SQL. One test sends three column/value pairs and checks that the matching
 * rows reach request attribute userList and that the request is forwarded to the searched-data
 * page. The other checks that a table name containing other characters gets neither the attribute
 * nor a forward.
 */
package com.talrarex.servlet.extension.CUF;

import static org.junit.Assert.assertEquals;

import com.talrarex.CUF.CufDb;
import com.talrarex.CUF.util.extension.DataInfo;
import com.valdador.pwfl.database.DataSourceFactory;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Part 008's search of a table by column/value pairs ('*' as wildcard), shown by the searched-data view. */
public class SearchDataInDBTest {

	private static final String SCHEMA = "test_search";
	private static SessionFactory sf;

	@BeforeClass
	public static void start() throws Exception {
		sf = CufDb.start(SCHEMA);
		try (Connection c = DataSourceFactory.getDataSource().getConnection(); Statement s = c.createStatement()) {
			// The rows are chosen so that name A* matches Anna and Adam and city Krakow matches
			// Anna and Ewa; only Anna matches both.
			s.execute("create table clients (name varchar(50), city varchar(50), age int)");
			s.execute("insert into clients values ('Anna', 'Krakow', 30), ('Adam', 'Warszawa', 41), ('Ewa', 'Krakow', 25)");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		CufDb.stop(SCHEMA, sf);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void findsTheRowsMatchingEveryPairAndForwardsToTheView() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/SearchDataInDB");
		request.setParameter("tableName", "clients");
		request.setParameter("param1", "name");
		request.setParameter("value1", "A*");
		request.setParameter("param2", "city");
		request.setParameter("value2", "Krakow");
		request.setParameter("param3", "age");
		// An empty value does not narrow the search, since Anna (age 30) is still returned.
		request.setParameter("value3", "");
		request.setParameter("destination", "next");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new SearchDataInDB().doPost(request, response);

		List<DataInfo> rows = (List<DataInfo>) request.getAttribute("userList");
		assertEquals(1, rows.size());
		// getM_param goes by column position: 0 is name and 2 is age as text. Position 3 lies past
		// the table's three columns and gives an empty string.
		assertEquals("Anna", rows.get(0).getM_param(0));
		assertEquals("30", rows.get(0).getM_param(2));
		assertEquals("", rows.get(0).getM_param(3));
		assertEquals("next", request.getAttribute("destination"));
		assertEquals("/pages/CUF/searchedData.jsp", response.getForwardedUrl());
	}

	@Test
	public void aTableNameThatIsNoPlainNameIsNotQueried() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/SearchDataInDB");
		// The semicolon and spaces make this something other than a plain name. The servlet then
		// returns with no query, no userList and no forward.
		request.setParameter("tableName", "clients; drop table clients");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new SearchDataInDB().doPost(request, response);
		assertEquals(null, request.getAttribute("userList"));
		assertEquals(null, response.getForwardedUrl());
	}
}
