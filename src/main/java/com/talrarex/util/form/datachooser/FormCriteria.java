package com.talrarex.util.form.datachooser;

/**
 * One form variable (varId) whose value a data chooser takes as a search criterion, with its description.
 */
public class FormCriteria {

	private String varId;
	private String descr;

	public String getVarId() {
		return varId;
	}

	public void setVarId(String varId) {
		this.varId = varId;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

}
