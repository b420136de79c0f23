/*
 * Calls GetFormValues the way the data-chooser servlet would, with the servlet's criteria and a
 * key map built by keys(). Each returned row maps the field's variable id, color, to one value,
 * and values() collects those in order.
 */
package com.talrarex.util.workflowData;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The form's list data chooser (values given in the field's extended attribute, or held by another variable), as the data-chooser servlet calls it. */
public class GetFormValuesDataChooserTest {

	/**
	 * Builds the key map: the field's extended attribute, its variable id "color", its current
	 * value and the user name.
	 */
	private static Map<String, String> keys(String attribute, String fieldValue) {
		Map<String, String> keys = new HashMap<String, String>();
		keys.put("sVariableExtendedAttributeValue", attribute);
		keys.put("sWorkflowVariableId", "color");
		keys.put("sWorkflowVariableValue", fieldValue);
		keys.put("sUserName", "anna");
		return keys;
	}

	private static List<String> values(List<Map<String, String>> rows) {
		List<String> values = new ArrayList<String>();
		for (Map<String, String> row : rows) {
			values.add(row.get("color"));
		}
		return values;
	}

	@Test
	public void theAttributesLinesAreFilteredByTheTypedTextAndPaged() {
		GetFormValues chooser = new GetFormValues();
		Map<String, String> criteria = new HashMap<String, String>();
		// Typed text "E" matches regardless of case: Red, Green and Blue contain an e, Black does
		// not.
		criteria.put("GetDataChooserContentServlet_parameter_query", "E");
		Map<String, String> keys = keys("Red\nGreen\nBlue\nBlack", "");
		assertEquals(java.util.Arrays.asList("Red", "Green", "Blue"), values(chooser.getDataChooserResult(0, 10, null, null, criteria, keys)));
		assertEquals(3, chooser.getDataChooserResultSize(criteria, keys));
		// Offset 2 with page size 1 returns the third match, Blue.
		assertEquals(java.util.Arrays.asList("Blue"), values(chooser.getDataChooserResult(2, 1, null, null, criteria, keys)));
		assertEquals("a page past the end starts again at the first value", 3,
				chooser.getDataChooserResult(30, 10, null, null, criteria, keys).size());
	}

	@Test
	public void aVariableInBracketsGivesItsLinesAndTheFieldsOwnVariableAddsItsWholeValue() {
		GetFormValues chooser = new GetFormValues();
		Map<String, String> criteria = new HashMap<String, String>();
		// The criteria map carries another variable's value; "<palette>" in the attribute reads it
		// and splits it into lines.
		criteria.put("palette", "Cyan\nMagenta");
		assertEquals(java.util.Arrays.asList("Cyan", "Magenta"),
				values(chooser.getDataChooserResult(0, 10, null, null, criteria, keys("<palette>", ""))));
		// When the bracketed name is the field's own variable, its value's lines come first, and
		// the whole value, newline included, is added as a last entry.
		assertEquals(java.util.Arrays.asList("Pink", "Teal", "Pink\nTeal"),
				values(chooser.getDataChooserResult(0, 10, null, null, new HashMap<String, String>(), keys("<color>", "Pink\nTeal"))));
	}
}
