/*
 * Data chooser that lists the logins held, separated by ';', in one variable of a process. The
 * criterion "processId" selects the process, and the custom key "Realizator" gives the name of the
 * context variable. Each login becomes a row {"Login": login}, and both the result and its size
 * rebuild the list from the process context on every call.
 */
package com.valdador.client.datachoosers;

import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.form.datachooser.StandardDataChooser;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@StandardDataChooser(conf=ResponsiblePersonDataChooserDef.class)
public class ResponsiblePersonDataChooser implements DataChooser{
	
	/**
	 * Fetched once at class load and shared by every instance and call.
	 */
	final static ProcessService processService = ServiceFactory.getProcessService();

	public List<Map<String, String>> getDataChooserResult(int nStartItem,int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria,Map<String, String> mCustomKeys) {
		List<Map<String, String>> responsiblePeople = new ArrayList<Map<String, String>>();
		String[] doers = getDoers(mCriteria, mCustomKeys);
        for (String doer : doers){
        	Map<String, String> row = new HashMap<String, String>();
        	row.put("Login", doer);
        	responsiblePeople.add(row);
        }
        return responsiblePeople;
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria,Map<String, String> mCustomKeys) {
		return getDoers(mCriteria, mCustomKeys).length;
	}
	
	private String[] getDoers(Map<String, String> mCriteria,Map<String, String> mCustomKeys){
		String processId = mCriteria.get("processId");
		Map<String, Object> context = processService.getProcessContext(processId);
		String sDoers = (String) context.get(mCustomKeys.get("Realizator"));
		// For example, "u1;u2" gives two rows. Trailing empty parts are dropped, but an empty
		// string gives one empty login. A missing process variable leaves sDoers null and throws
		// NullPointerException here.
		return sDoers.split(";");
	}
}
