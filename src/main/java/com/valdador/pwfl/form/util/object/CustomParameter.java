package com.valdador.pwfl.form.util.object;


/**
 * One configured parameter of a form validator or setter: id (for example a variable id) and
 * its value as text.
 */
public class CustomParameter {

	private String id;

	private String value;

	public CustomParameter() {
	}

	public CustomParameter(String id, String value) {
		this.id = id;
		this.value = value;
	}

	@Override
	public String toString() {
		return id + "=" + value;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
