/*
 * Each test gets a fresh temporary home folder, a PropertiesStore on it installed as bean
 * "propertiesStore", and an EmbeddedDatabase in the listener's static embeddedDatabase field;
 * restore puts back the field's earlier value and closes the installed beans, so no test leaves
 * them to the next. The test sends the same GET through the filter three times: before any choice,
 * after a failed standalone choice, and after the embedded database is kept.
 */
package com.valdador.pwfl.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.talrarex.database.TestSchema;
import com.talrarex.listener.PlusWorkflowListener;
import com.valdador.pwfl.config.DatabaseConfig;
import com.valdador.pwfl.config.HomeDirectory;
import com.valdador.pwfl.config.PropertiesStore;
import com.valdador.pwfl.database.embedded.EmbeddedDatabase;
import com.valdador.pwfl.util.TestBeans;

import java.util.Optional;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The embedded-database setup: requests go to the setup page until the administrator keeps the embedded
 * database; a standalone database that can't be logged into is refused and setup stays open.
 */
public class DatabaseSetupFilterTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * The static field's value before the test, put back by restore.
	 */
	private Optional<EmbeddedDatabase> before;
	private PropertiesStore store;
	private TestBeans beans;

	@Before
	public void embedded() {
		HomeDirectory homeDirectory = new HomeDirectory(home.getRoot().toPath(), true);
		store = new PropertiesStore(homeDirectory);
		beans = TestBeans.install("propertiesStore", store);
		before = PlusWorkflowListener.embeddedDatabase;
		PlusWorkflowListener.embeddedDatabase = Optional.of(new EmbeddedDatabase(homeDirectory));
	}

	@After
	public void restore() {
		PlusWorkflowListener.embeddedDatabase = before;
		beans.close();
	}

	/**
	 * The chain records the request only when the filter passes it on, so a null getRequest()
	 * means the filter stopped it.
	 */
	private static MockFilterChain request(DatabaseSetupFilter filter, MockHttpServletResponse response) throws Exception {
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(new MockHttpServletRequest("GET", "/UserTasks.do"), response, chain);
		return chain;
	}

	@Test
	public void requestsGoToTheSetupPageUntilTheEmbeddedDatabaseIsKept() throws Exception {
		DatabaseSetupFilter filter = new DatabaseSetupFilter();
		// The setup controller gets the same store as the installed bean, and null for its first
		// two arguments.
		DatabaseSetupFilter.InitDatabaseController setup = new DatabaseSetupFilter.InitDatabaseController(null, null, store);

		MockHttpServletResponse response = new MockHttpServletResponse();
		assertNull(request(filter, response).getRequest());
		// The stopped request is forwarded to the setup page.
		assertEquals("/DatabaseConfig.do", response.getForwardedUrl());

		// A connection to a database name that doesn't exist, with the test user's credentials, so
		// the login fails.
		DatabaseConfig.Connection wrong = new DatabaseConfig.Connection("127.0.0.1", 5432, "no_such_database", TestSchema.USER, TestSchema.PASSWORD);
		assertFalse(setup.useStandalone(wrong).isSuccess());
		// After the failed choice the filter still stops requests.
		assertNull(request(filter, new MockHttpServletResponse()).getRequest());

		// Keeping the embedded database ends setup: the next request passes down the chain with no
		// forward.
		setup.useEmbedded();
		response = new MockHttpServletResponse();
		assertNotNull(request(filter, response).getRequest());
		assertNull(response.getForwardedUrl());
	}
}
