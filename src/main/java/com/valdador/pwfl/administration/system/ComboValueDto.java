package com.valdador.pwfl.administration.system;

/**
 * A value of a COMBOBOX system parameter as the system parameter screens send it: its id (null
 * for a new value) and text.
 */
public class ComboValueDto {

	private Long id;

	private String value;

	public ComboValueDto() {
	}

	public ComboValueDto(Long id, String value) {
		this.id = id;
		this.value = value;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
