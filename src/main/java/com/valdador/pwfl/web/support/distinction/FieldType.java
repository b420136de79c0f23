/*
 * Numeric codes for the four editor field kinds, read through getType.
 */
package com.valdador.pwfl.web.support.distinction;

public enum FieldType {
	VIEW_LIST(0), CUSTOM_LIST(1), TEXT_FIELD(2), DATE_FIELD(3);

	private final int type;

	private FieldType(int type) {
		this.type = type;
	}

	public int getType() {
		return this.type;
	}

}
