package com.valdador.pwfl.web.dto.useraccount;

import com.valdador.pwfl.web.support.distinction.Field;

import java.util.List;

/**
 * A distinction comparator offered in the condition editor: its bean name, shown name,
 * field definitions and the same definitions as JSON for the page's script.
 */
public class ComparatorDto {

	private final String id;
	private final String name;
	private final List<Field> fields;
	private final String fieldsJson;

	public ComparatorDto(String id, String name, List<Field> fields, String fieldsJson) {
		this.id = id;
		this.name = name;
		this.fields = fields;
		this.fieldsJson = fieldsJson;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<Field> getFields() {
		return fields;
	}

	public String getFieldsJson() {
		return fieldsJson;
	}
}
