package com.valdador.pwfl.workflow.form;

import lombok.Getter;

/** One element of a form at its position: either a single field or a table (grid) of fields. */
@Getter
public class FormElement {
	private final FormField field;
	private final FormGrid grid;
	private final int position;

	public FormElement(FormField field, int position) {
		this.field = field;
		this.grid = null;
		this.position = position;
	}

	public FormElement(FormGrid grid, int position) {
		this.field = null;
		this.grid = grid;
		this.position = position;
	}

	public boolean isGrid() {
		return grid != null;
	}
}
