package com.talrarex.util.dcValidator;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The data chooser check against the previous task's values (the second step of DataChooserValidator), with the
 * chooser as the form sends it.
 */
public class HistoryValidatorTest {

	/** A chooser in row 1 of a table whose mapping expects no value, so it is not checked. */
	@Test
	public void tableChooserSkipsTheMappingWithoutAnExpectedValue() {
		DataChooserToValidate dc = new DataChooserToValidate(JsonParser.parseString("{name:'kod', servlet:'x', value:'B1',"
				+ " activityId:'a', processId:'p', rowNr:'1', rootMapping:'kod', criteria:[],"
				+ " mappings:[{mappingId:'opis', value:'', elementId:'opis'}], customKeys_Keys:[], customKeys_Values:[]}").getAsJsonObject());
		Map<String, Object> history = new HashMap<String, Object>();
		history.put("kod", "A1;B1");
		history.put("opis", "Alpha;Beta");
		assertTrue(new HistoryValidator(history, dc).validate());
	}
}
