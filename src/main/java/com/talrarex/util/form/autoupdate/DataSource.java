package com.talrarex.util.form.autoupdate;

/**
 * One input field of an automatic form update: the form field id (value) and what it stands for (descr).
 */
public class DataSource {

	private String value;
	private String descr;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

}
