package com.talrarex.util.form.datachooser;

/**
 * One result column of a data chooser: its id, its description, and whether it is shown to the user (display).
 */
public class Mappings {

	private String id;
	private String descr;
	private String display;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

}
