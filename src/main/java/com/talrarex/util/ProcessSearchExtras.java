package com.talrarex.util;

import java.util.List;

import org.apache.log4j.Logger;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.struts.form.AdvanceVariableForm;

/**
 * Fills the extra columns of a search view (its variables named "extra-&lt;name&gt;", given here
 * with the prefix removed) into each row of the search result. An extra is shown when it is active
 * ("on" or "true"); its column takes the extra's position. The extras known are the row's own
 * data: "processId" (the process's id), "activityId" (the task's id, empty in a process search)
 * and "link" (the address that opens the row). Other names are logged and left out.
 */
public class ProcessSearchExtras {

	public static final String PROCESS_ID = "processId";
	public static final String ACTIVITY_ID = "activityId";
	public static final String LINK = "link";

	private static final Logger log = Logger.getLogger(ProcessSearchExtras.class);

	/** Adds the active extras as columns to every row; null extras or a null result change nothing. */
	public void resolve(AdvanceVariableForm[] extras, List<AdvanceSearchResult> results) {
		if (extras == null || results == null) {
			return;
		}
		for (AdvanceVariableForm extra : extras) {
			if (extra == null || !isActive(extra.getActive())) {
				continue;
			}
			String name = extra.getName();
			if (!PROCESS_ID.equals(name) && !ACTIVITY_ID.equals(name) && !LINK.equals(name)) {
				log.warn("Unknown extra column of a search view: " + name);
				continue;
			}
			for (AdvanceSearchResult row : results) {
				String value = PROCESS_ID.equals(name) ? row.getProcessId()
						: ACTIVITY_ID.equals(name) ? row.getActivityId() : row.getSearchLink();
				row.addVariable(AdvanceSearchVariableTable.EXTRA_PREFIX + name, value == null ? "" : value)
						.setPosition(extra.getPosition());
			}
		}
	}

	private static boolean isActive(String active) {
		return "on".equalsIgnoreCase(active) || "true".equalsIgnoreCase(active);
	}
}
