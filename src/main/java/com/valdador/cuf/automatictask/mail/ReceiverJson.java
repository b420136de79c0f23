/*
 * Receiver entry read from JSON. setType converts the type name with ReceiverTypes.valueOf, so an
 * unknown name throws IllegalArgumentException and null throws NullPointerException.
 */
package com.valdador.cuf.automatictask.mail;

public class ReceiverJson {
	private ReceiverTypes type;
	private String value;
	
	
	public ReceiverJson(String type, String value) {
		super();
		this.setType(type);
		this.setValue(value);
	}

	public ReceiverJson() { }

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public ReceiverTypes getType() {
		return type;
	}

	public void setType(String type) {
		this.type = ReceiverTypes.valueOf(type);
	}
	
}
