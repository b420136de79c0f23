/*
 * Registers the data chooser ids "get_all_users" and "get_all_users_with_ou" and answers each
 * definition request by delegating to a new DefReaderImpl. The id and language passed in pick the
 * resource "<id>_<language>.xml", so both ids share this code but read separate XML files.
 */
package com.talrarex.CUF.util.DataChoosers.defs;

import com.talrarex.util.form.datachooser.CustomKeys;
import com.talrarex.util.form.datachooser.Definition;
import com.talrarex.util.form.datachooser.FormCriteria;
import com.talrarex.util.form.datachooser.Mappings;
import com.talrarex.util.form.datachooser.StandardDataChooserDef;

import java.util.ArrayList;
import java.util.List;

public class GetUsersWithConditionsConf implements StandardDataChooserDef {

	@Override
	public List<String> getIds() {
		// Each id listed here needs its own XML resource for every language asked for.
		List<String> ids = new ArrayList<String>();
		ids.add("get_all_users");
		ids.add("get_all_users_with_ou");
		return ids;
	}

	@Override
	public Definition getDef(String sId, String sLanguage) {
		// The reader holds no state, so a new instance per call behaves the same as a shared one,
		// but the file is parsed again on each call.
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
