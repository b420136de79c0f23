package com.valdador.pwfl.workflow.form.field;

import com.valdador.pwfl.workflow.form.FormField;

import lombok.Getter;
import lombok.Setter;

/** A field whose value is picked from a data chooser; dataChooser is its definition (the DATA_CHOOSER attribute). */
@Getter
@Setter
public class DataChooser extends FormField {
	private String dataChooser;

	public DataChooser() {
		super("DATACHOOSER");
	}

	public DataChooser(String dataChooser) {
		this();
		this.dataChooser = dataChooser;
	}

	@Override
	protected void applySetting(String name, String value) {
		if ("DATA_CHOOSER".equals(name)) {
			dataChooser = value;
		}
	}
}
