package com.valdador.pwfl.web.support.distinction;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One part of a distinction condition as the condition editor shows it: its kind
 * ({@link FieldType} code), its id, its label and the value chosen or typed in it.
 * Stored conditions keep only these; the choices of list fields are not read back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Field {

	private int type;
	private String id;
	private String name;
	private String value;

	public Field() {
	}

	public Field(int type) {
		this.type = type;
	}

	public Field(int type, String id, String name) {
		this.type = type;
		this.id = id;
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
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

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
