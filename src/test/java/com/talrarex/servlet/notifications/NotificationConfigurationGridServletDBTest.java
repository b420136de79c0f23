/*
 * Drives the notification grid servlet's doPost with form parameters and reads back the JSON
 * "records" array, against one schema that maps only the notification configuration. The single
 * test runs four steps in order: it reads the blank rows for a process, enables and fills the
 * English row, and sends it as an update. It then reads the stored rows and destroys the English
 * row by the id it got from the first read. The final count is taken straight from the database,
 * so five rows were stored before the destroy.
 */
package com.talrarex.servlet.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrarex.database.notifications.NotificationConfiguration;
import com.talrarex.util.ProgramDb;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The grid of a process type's notification texts: made empty for each language, changed, read back, removed. */
public class NotificationConfigurationGridServletDBTest {

	private static ProgramDb db;

	@BeforeClass
	public static void start() throws Exception {
		db = ProgramDb.start("notification_grid_test", new Class<?>[0], new String[] { "hbm/NotificationConfiguration.hbm.xml" },
				new String[0]);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Builds a POST whose parameters come in pairs: each even index is a name and the next one its
	 * value, so call("xaction", "read") sets xaction=read. An odd count throws
	 * ArrayIndexOutOfBoundsException. Returns the response body as text.
	 */
	private static String call(String... namesAndValues) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		for (int i = 0; i < namesAndValues.length; i += 2) {
			request.setParameter(namesAndValues[i], namesAndValues[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new NotificationConfigurationGridServlet().doPost(request, response);
		return response.getContentAsString();
	}

	/**
	 * Parses the body as a JSON object and takes its "records" array; a body without that key
	 * gives null.
	 */
	private static JsonArray records(String json) {
		return new JsonParser().parse(json).getAsJsonObject().getAsJsonArray("records");
	}

	@Test
	public void aProcessGetsOneDisabledRowPerLanguageWhoseTextIsSavedAndTheRowRemoved() throws Exception {
		// type=empty asks for blank rows: five are expected, one per language, and every one must
		// be disabled.
		JsonArray empty = records(call("xaction", "read", "processId", "sample_process", "type", "empty"));
		assertEquals(5, empty.size());
		JsonObject english = null;
		for (int i = 0; i < empty.size(); i++) {
			JsonObject row = empty.get(i).getAsJsonObject();
			assertEquals(false, row.get("enabled").getAsBoolean());
			if ("en".equals(row.get("lang").getAsString())) {
				english = row;
			}
		}
		// The parsed row is changed in place, so it keeps its id and lang; the whole row is then
		// sent as the records parameter.
		english.addProperty("processEnd", "The process has ended");
		english.addProperty("enabled", true);
		assertTrue(call("xaction", "update", "records", english.toString()).contains("\"success\":true"));

		// Without type=empty the read returns the rows now stored for the process.
		JsonArray stored = records(call("xaction", "read", "processId", "sample_process"));
		assertEquals(5, stored.size());
		int enabled = 0;
		for (int i = 0; i < stored.size(); i++) {
			JsonObject row = stored.get(i).getAsJsonObject();
			if (row.get("enabled").getAsBoolean()) {
				enabled++;
				assertEquals("The process has ended", row.get("processEnd").getAsString());
			}
		}
		// Only the English row was enabled, so exactly one enabled row must carry the new text.
		assertEquals(1, enabled);

		// Destroy takes the row's id as its records parameter.
		call("xaction", "destroy", "records", english.get("id").getAsString());
		assertEquals(4, db.all(NotificationConfiguration.class).size());
	}
}
