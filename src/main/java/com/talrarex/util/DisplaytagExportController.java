package com.talrarex.util;

import org.enhydra.shark.Shark;

/**
 * Export options of the lists (displaytag tables): whether a list is exported to Excel by the
 * program's own export instead of displaytag's, and how text is written there. Each option is an
 * engine property of the program's configuration (PlusWorkflow.conf), on when it is "true".
 */
public class DisplaytagExportController {

	/** Whether the option (e.g. UseSystemArchiveExcelExport) is set to true; an absent option is off. */
	public boolean checkOption(String optionName) {
		String value = Shark.getInstance().getProperties().getProperty(optionName);
		return value != null && Boolean.parseBoolean(value.trim());
	}
}
