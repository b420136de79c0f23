package com.valdador.pwfl.workflow.form.field;

import com.valdador.pwfl.workflow.form.FormField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A choice among the values that the variable's VALUES attribute lists, one a line. A VALUES that
 * is one "&lt;...&gt;" expression names a source instead of values and gives no list.
 */
@Getter
@Setter
public class ListBox extends FormField {
	private boolean editable;
	private boolean filterable = true;
	private List<String> values = new ArrayList<String>();

	public ListBox() {
		super("LISTBOX");
	}

	@Override
	protected void applySetting(String name, String value) {
		if ("VALUES".equals(name) && value != null && !(value.startsWith("<") && value.endsWith(">"))) {
			values = new ArrayList<String>(Arrays.asList(value.split("\n")));
		}
	}
}
