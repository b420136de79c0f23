/*
 * Runs ChangePositionFormatter on one position edit and checks four output values, read back with
 * the AuditParamsNames constants as keys.
 */
package com.valdador.pwfl.audit.formatter;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.junit.Test;

public class ChangePositionFormatterTest {

	/** A position edit: the changed higher position shows "symbol - name > symbol - name", an unchanged unit as one side. */
	@Test
	public void changedHigherPositionShowsOldAndNew() {
		HashMap<String, String> params = new HashMap<>();
		params.put("positionId", "12");
		params.put("positionName", "Accountant");
		params.put("positionSymbol", "ACC");
		// ';' separates the old and new higher position, and ':' separates the symbol and name
		// within each.
		params.put("positionHigherPosition", "CFO:Finance director;CEO:Chief executive");
		params.put("positionOrganizationalUnit", "FIN:Finance");

		// The result is keyed by the AuditParamsNames names, not by the input parameter names.
		LinkedHashMap<String, String> formatted = new ChangePositionFormatter().format(params);

		assertEquals("12", formatted.get(AuditParamsNames.POSITION_ID.toString()));
		assertEquals("Accountant", formatted.get(AuditParamsNames.POSITION_NAME.toString()));
		assertEquals("CFO - Finance director > CEO - Chief executive",
				formatted.get(AuditParamsNames.POSITIONHIGHERPOSITION.toString()));
		// No ';' here, so the unit shows as a single "symbol - name".
		assertEquals("FIN - Finance", formatted.get(AuditParamsNames.POSITIONORGANIZATIONALUNIT.toString()));
	}
}
