package com.valdador.pwfl.xpdl.util;

/**
 * A formal parameter of a process being validated, with its mode (IN, OUT, INOUT).
 */
public class FormalParameter {

	private String id;
	private String mode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
}
