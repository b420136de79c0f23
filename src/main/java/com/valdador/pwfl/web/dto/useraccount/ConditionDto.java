package com.valdador.pwfl.web.dto.useraccount;

import com.valdador.pwfl.web.support.distinction.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * One condition of a distinction: the bean name of the comparator that checks it (type)
 * and the fields that comparator reads.
 */
public class ConditionDto {

	private String type;
	private List<Field> fields = new ArrayList<>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<Field> getFields() {
		return fields;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
	}
}
