package com.valdador.pwfl.web.support.distinction;

/**
 * One choice of a list field: the value stored in the condition and the text shown for it.
 */
public class ListValue {

	private String id;
	private String name;

	public ListValue() {
	}

	public ListValue(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
