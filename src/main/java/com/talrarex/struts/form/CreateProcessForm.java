/*
 * Holds two string properties that Struts fills from request parameters of the same names; the
 * form does no validation or reset of its own.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of starting a process: its package and description.
 */
public class CreateProcessForm extends ActionForm {

	/**
	 * A fixed id, since ActionForm is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	private String processPackageId;
	private String processDescr;

	public String getProcessPackageId() {
		return processPackageId;
	}

	public void setProcessPackageId(String processPackageId) {
		this.processPackageId = processPackageId;
	}

	public String getProcessDescr() {
		return processDescr;
	}

	public void setProcessDescr(String processDescr) {
		this.processDescr = processDescr;
	}

}
