/*
 * Publishes a single auto-update id and serves its definition, data sources and destinations by
 * handing each request to a new DefReaderImpl that parses id_lang.xml beside that class.
 */
package com.talrarex.CUF.util.AutoUpdates.defs;

import com.talrarex.util.form.autoupdate.DataSource;
import com.talrarex.util.form.autoupdate.Definition;
import com.talrarex.util.form.autoupdate.Destination;
import com.talrarex.util.form.autoupdate.StandardAutoUpdateDef;

import java.util.ArrayList;
import java.util.List;

public class PaymentDateNotCommonConf implements StandardAutoUpdateDef{

	/**
	 * Without a resource named after this id and the requested language, every getter returns an
	 * empty Definition or empty list.
	 */
	public List<String> getIds() {
		List<String> ids = new ArrayList<String>();
		
		ids.add("add_days_to_date_with_holidays");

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
