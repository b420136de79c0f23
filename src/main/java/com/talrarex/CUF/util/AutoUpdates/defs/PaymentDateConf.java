/*
 * Publishes one auto-update id and answers definition, data-source and destination lookups for it
 * by delegating to a fresh DefReaderImpl, which reads the matching id_lang.xml from the class
 * path.
 */
package com.talrarex.CUF.util.AutoUpdates.defs;

import com.talrarex.util.form.autoupdate.DataSource;
import com.talrarex.util.form.autoupdate.Definition;
import com.talrarex.util.form.autoupdate.Destination;
import com.talrarex.util.form.autoupdate.StandardAutoUpdateDef;

import java.util.ArrayList;
import java.util.List;

public class PaymentDateConf implements StandardAutoUpdateDef{

	/**
	 * The id must have an XML resource for each language requested, or the getters fall back to
	 * empty results.
	 */
	public List<String> getIds() {
		List<String> ids = new ArrayList<String>();
		
		ids.add("add_days_to_date_without_holidays");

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
