package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the full-text search of the archive: the phrase, whether it must match exactly ("true"/"on") and the document classes searched.
 */
public class FullTextSearchForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String fraza;
	private String dokladnie;
	private String[] wybrane_klasy;

	public String getFraza() {
		return fraza;
	}

	public void setFraza(String fraza) {
		this.fraza = fraza;
	}

	public String getDokladnie() {
		return dokladnie;
	}

	public void setDokladnie(String dokladnie) {
		this.dokladnie = dokladnie;
	}

	public String[] getWybrane_klasy() {
		return wybrane_klasy;
	}

	public void setWybrane_klasy(String[] wybrane_klasy) {
		this.wybrane_klasy = wybrane_klasy;
	}

}
