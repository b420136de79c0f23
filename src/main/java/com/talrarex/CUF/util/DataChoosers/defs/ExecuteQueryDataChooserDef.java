/*
 * Registers the single data chooser id "execute_query_from_db" and answers each definition request
 * by delegating to a new DefReaderImpl. That reader looks up "<id>_<language>.xml" next to its own
 * class, so the id returned here must match a resource name there. For example,
 * getDef("execute_query_from_db", "en") reads execute_query_from_db_en.xml.
 */
package com.talrarex.CUF.util.DataChoosers.defs;

import com.talrarex.util.form.datachooser.CustomKeys;
import com.talrarex.util.form.datachooser.Definition;
import com.talrarex.util.form.datachooser.FormCriteria;
import com.talrarex.util.form.datachooser.Mappings;
import com.talrarex.util.form.datachooser.StandardDataChooserDef;

import java.util.ArrayList;
import java.util.List;

public class ExecuteQueryDataChooserDef implements StandardDataChooserDef {

	@Override
	public List<String> getIds() {
		// Ids this chooser answers for; each one needs a matching XML resource per language.
		List<String> ids = new ArrayList<String>();
		ids.add("execute_query_from_db");
		return ids;
	}

	@Override
	public Definition getDef(String sId, String sLanguage) {
		// A new reader per call is enough because DefReaderImpl holds no state, but each call
		// parses the file again.
		DefReaderImpl dri = new DefReaderImpl();
        return dri.getDefinition(sId, sLanguage);
	}

	@Override
	public List<FormCriteria> getFormCriteria(String sId, String sLanguage) {
		DefReaderImpl dri = new DefReaderImpl();
        return dri.getFormCriteria(sId, sLanguage);
	}

	@Override
	public List<Mappings> getMappings(String sId, String sLanguage) {
		DefReaderImpl dri = new DefReaderImpl();
        return dri.getMappings(sId, sLanguage);
	}

	@Override
	public List<CustomKeys> getCustomKeys(String sId, String sLanguage) {
		DefReaderImpl dri = new DefReaderImpl();
        return dri.getCustomKeys(sId, sLanguage);
	}
}
