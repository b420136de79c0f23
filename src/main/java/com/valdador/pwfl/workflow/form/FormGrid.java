package com.valdador.pwfl.workflow.form;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** A table of a form: a title, its columns (fields), whether it is read-only, and its events by source. */
@Data
public class FormGrid {
	private String title;
	private boolean readOnly;
	private List<FormField> fields = new ArrayList<FormField>();
	private List<TableEvent> gridEvents = new ArrayList<TableEvent>();
	private List<TableEvent> storeEvents = new ArrayList<TableEvent>();
	private List<TableEvent> selectionEvents = new ArrayList<TableEvent>();

	public void addField(FormField field) {
		fields.add(field);
	}

	public void addGridEvent(TableEvent event) {
		gridEvents.add(event);
	}

	public void addStoreEvent(TableEvent event) {
		storeEvents.add(event);
	}

	public void addSelectionEvent(TableEvent event) {
		selectionEvents.add(event);
	}
}
