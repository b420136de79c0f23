/*
 * Checks getMapDataForExtJsonStore, which turns JSON text into a list of string maps, whether it
 * is given a bare array or an object holding a records array.
 */
package com.talrarex.util.json.extjs.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GsonCustomUtilsTest {

	private final GsonCustomUtils utils = new GsonCustomUtils();

	@Test
	public void recordsComeFromAnArrayOrFromTheStoresRecordsAsText() {
		// The number 12 comes back as the string "12", and JSON null as Java null.
		List<Map<String, String>> fromArray = utils
				.getMapDataForExtJsonStore("[{\"indexName\":\"nr\",\"indexValue\":12},{\"indexName\":\"d\",\"indexValue\":null}]");
		assertEquals(2, fromArray.size());
		assertEquals("12", fromArray.get(0).get("indexValue"));
		assertNull(fromArray.get(1).get("indexValue"));

		List<Map<String, String>> fromStore = utils
				.getMapDataForExtJsonStore("{\"success\":true,\"records\":[{\"a\":{\"b\":1}}]}");
		// A nested object is kept as its JSON text, and input that is only blank gives an empty
		// list.
		assertEquals("{\"b\":1}", fromStore.get(0).get("a"));
		assertTrue(utils.getMapDataForExtJsonStore(" ").isEmpty());
	}

	@Test(expected = IllegalArgumentException.class)
	public void aRecordThatIsNoObjectIsRefused() {
		// Array elements that are not objects make the method throw IllegalArgumentException.
		utils.getMapDataForExtJsonStore("[1,2]");
	}
}
