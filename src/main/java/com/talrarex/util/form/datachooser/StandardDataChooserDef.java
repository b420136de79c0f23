/*
 * Contract for chooser configuration: ids plus definition, criteria, mappings and custom keys,
 * looked up by process and activity-definition id.
 */
package com.talrarex.util.form.datachooser;

import java.util.List;

public interface StandardDataChooserDef {
	
	public List<String> getIds();
	
	public Definition getDef(String procId, String actDefId);

	public List<FormCriteria> getFormCriteria(String procId, String actDefId);

	public List<Mappings> getMappings(String procId, String actDefId);
	
	public List<CustomKeys> getCustomKeys(String procId, String actDefId);

}
