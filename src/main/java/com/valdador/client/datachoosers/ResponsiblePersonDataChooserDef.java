/*
 * Supplies the configuration behind ResponsiblePersonDataChooser. Each lookup creates a new
 * DefReaderImpl and passes it the requested id and language, returning whatever custom keys,
 * definition, form criteria or mappings the reader yields. getIds names the single definition id
 * this class offers.
 */
package com.valdador.client.datachoosers;

import com.talrarex.CUF.util.DataChoosers.defs.DefReaderImpl;
import com.talrarex.util.form.datachooser.CustomKeys;
import com.talrarex.util.form.datachooser.Definition;
import com.talrarex.util.form.datachooser.FormCriteria;
import com.talrarex.util.form.datachooser.Mappings;
import com.talrarex.util.form.datachooser.StandardDataChooserDef;

import java.util.ArrayList;
import java.util.List;

public class ResponsiblePersonDataChooserDef implements StandardDataChooserDef{

	public List<CustomKeys> getCustomKeys(String sId,String sLanguage) {
		DefReaderImpl dri = new DefReaderImpl();
		return dri.getCustomKeys(sId, sLanguage);
	}

	public Definition getDef(String sId,String sLanguage) {
		DefReaderImpl dri = new DefReaderImpl();
		return dri.getDefinition(sId, sLanguage);
	}

	public List<FormCriteria> getFormCriteria(String sId,String sLanguage) {
		DefReaderImpl dri = new DefReaderImpl();
		return dri.getFormCriteria(sId, sLanguage);
	}

	public List<String> getIds() {
		List<String> ids = new ArrayList<String>();
		// The only id listed, so it is the only definition this class advertises.
		ids.add("/com/valdador/client/datachoosers/responsible_person");
		return ids;
	}

	public List<Mappings> getMappings(String sId,String sLanguage) {
		
		DefReaderImpl dri = new DefReaderImpl();
		return dri.getMappings(sId, sLanguage);
	}

}
