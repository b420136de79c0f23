/*
 * A list-type field holding ListValue entries, starting from an empty list. The public
 * constructors fix the type to CUSTOM_LIST; subclasses pass their own type through the protected
 * constructor.
 */
package com.valdador.pwfl.web.support.distinction;

import java.util.ArrayList;
import java.util.List;

public class ListField extends Field {

	private List<ListValue> values;
	
	public ListField() {
		super(FieldType.CUSTOM_LIST.getType());
		this.values = new ArrayList<>();
	}
	
	public ListField(String id, String name) {
		super(FieldType.CUSTOM_LIST.getType(), id, name);
		this.values = new ArrayList<>();
	}

	protected ListField(int type, String id, String name) {
		super(type, id, name);
		this.values = new ArrayList<>();
	}
	
	public List<ListValue> getValues() {
		return values;
	}
	
	/**
	 * Stores the given reference as is, so a null here makes getValues return null.
	 */
	public void setValues(List<ListValue> values) {
		this.values = values;
	}
}
