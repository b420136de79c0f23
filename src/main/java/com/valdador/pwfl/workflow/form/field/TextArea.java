package com.valdador.pwfl.workflow.form.field;

import com.valdador.pwfl.workflow.form.FormField;

import lombok.Getter;
import lombok.Setter;

/** A text area, with the pattern and size its variable sets. */
@Getter
@Setter
public class TextArea extends FormField {
	private String regExpression;
	private String size;

	public TextArea() {
		super("TEXTAREA");
	}

	@Override
	protected void applySetting(String name, String value) {
		if ("REG_EXPRESSION".equals(name)) {
			regExpression = value;
		} else if ("SIZE".equals(name)) {
			size = value;
		}
	}
}
