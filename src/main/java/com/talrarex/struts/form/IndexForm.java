/*
 * Carries the six values of the index form as Struts sets them from request parameters. Type and
 * value stay plain strings, so any conversion or checking is left to the code that reads the form.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of an index of a document class: the index (linkId), its class, name, description, type and value.
 */
public class IndexForm extends ActionForm {

	/**
	 * A fixed id, since ActionForm is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Identifies the index itself; docclassId names the class it belongs to.
	 */
	private String linkId;
	private String docclassId;
	private String indexName;
	private String indexDescription;
	private String indexType;
	private String indexValue;

	public String getLinkId() {
		return linkId;
	}

	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}

	public String getDocclassId() {
		return docclassId;
	}

	public void setDocclassId(String docclassId) {
		this.docclassId = docclassId;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public String getIndexDescription() {
		return indexDescription;
	}

	public void setIndexDescription(String indexDescription) {
		this.indexDescription = indexDescription;
	}

	public String getIndexType() {
		return indexType;
	}

	public void setIndexType(String indexType) {
		this.indexType = indexType;
	}

	public String getIndexValue() {
		return indexValue;
	}

	public void setIndexValue(String indexValue) {
		this.indexValue = indexValue;
	}

}
