/*
 * Reads the constant "prog_kwotowy" through DBTools and stores it as a Double in the output
 * parameter o_kwota_netto_pln.
 */
package com.valdador.client.invoices.automatictasks;

import com.valdador.client.utils.DBTools;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class SetInitialData {
	public static Logger log = Logger.getLogger(SetInitialData.class);
	public static void execute(AppParameter o_kwota_netto_pln) throws Exception {
		String value=DBTools.GetConstatntFromDB("prog_kwotowy");
		try {
			// A null or non-numeric constant throws here, and the exception is rethrown with the
			// constant's name in its message.
			Double dValue = Double.valueOf(value);
			o_kwota_netto_pln.the_value = dValue;
		} catch (Exception e) {
			throw new Exception("Brak parametru prog_kwotowy w bazie stalych:" + e.getLocalizedMessage());
		}
	}
}
