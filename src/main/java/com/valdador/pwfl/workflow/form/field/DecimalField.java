package com.valdador.pwfl.workflow.form.field;

import com.valdador.pwfl.workflow.form.FormField;

import lombok.Getter;
import lombok.Setter;

/** A decimal field (a Double variable or an amount), with its number of decimals when the variable sets one. */
@Getter
@Setter
public class DecimalField extends FormField {
	private Integer precision;

	public DecimalField() {
		super("DECIMAL");
	}

	@Override
	protected void applySetting(String name, String value) {
		if ("DT_DECIMAL_PRECISION".equals(name) && value != null && value.trim().matches("\\d+")) {
			precision = Integer.valueOf(value.trim());
		}
	}
}
