package com.valdador.pwfl.workflow.form;

import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;

import lombok.Getter;
import lombok.Setter;

/**
 * A field of a form bound to a process variable. Its kind (type) is fixed by the subclass; the
 * settings that only one kind has are read by {@link #applySetting(String, String)}, from the
 * variable's extended attributes and from the "NAME=value" lines that follow the variable id in the
 * task's own attribute.
 */
@Getter
@Setter
public abstract class FormField {
	private final String type;
	private String variableId;
	private String variableName;
	private boolean required;
	private boolean readOnly;
	private boolean hidden;

	protected FormField(String type) {
		this.type = type;
	}

	/** The variable's extended attributes. */
	public void readSpecificAttributes(ExtendedAttributes attributes) {
		for (int i = 0; i < attributes.size(); i++) {
			ExtendedAttribute attribute = (ExtendedAttribute) attributes.get(i);
			applySetting(attribute.getName(), attribute.getVValue());
		}
	}

	/** The task's attribute that puts the variable on the form: lines after the first are "NAME=value". */
	public void readSpecificAttribute(ExtendedAttribute attribute) {
		String value = attribute.getVValue();
		if (value == null) {
			return;
		}
		String[] lines = value.split("\n");
		for (int i = 1; i < lines.length; i++) {
			int eq = lines[i].indexOf('=');
			if (eq > 0) {
				applySetting(lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1).trim());
			}
		}
	}

	/** Applies one setting that this kind of field has; the kinds without own settings take none. */
	protected void applySetting(String name, String value) {
	}
}
