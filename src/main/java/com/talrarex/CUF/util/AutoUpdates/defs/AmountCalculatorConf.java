/*
 * Publishes four auto-update ids and answers definition, data-source and destination lookups for
 * them by delegating to a new DefReaderImpl on each call, which is cheap because that reader holds
 * only static constants.
 */
package com.talrarex.CUF.util.AutoUpdates.defs;

import com.talrarex.util.form.autoupdate.DataSource;
import com.talrarex.util.form.autoupdate.Definition;
import com.talrarex.util.form.autoupdate.Destination;
import com.talrarex.util.form.autoupdate.StandardAutoUpdateDef;

import java.util.ArrayList;
import java.util.List;

public class AmountCalculatorConf implements StandardAutoUpdateDef{

	/**
	 * Each id plus a language names a resource such as add_values_pl.xml; an id with no such file
	 * gets empty results from the getters.
	 */
	public List<String> getIds() {
		List<String> ids = new ArrayList<String>();
		
		ids.add("add_values");
		ids.add("substract_values");
		ids.add("multiply_values");
		ids.add("divide_values");

		return ids;
	}

	public Definition getDef(String sId,String sLanguage) {
		DefReaderImpl dri = new DefReaderImpl();
		return dri.getDefinition(sId,sLanguage);
	}

	public List<DataSource> getDataSources(String sId,String sLanguage) {
		DefReaderImpl dri = new DefReaderImpl();
		return dri.getDataSources(sId,sLanguage);
	}

	public List<Destination> getDestinations(String sId,String sLanguage) {
		DefReaderImpl dri = new DefReaderImpl();
		return dri.getDestinations(sId,sLanguage);
	}

}
