package com.valdador.pwfl.archive;

/**
 * How the files of a document class expire (DocumentClass.getExpirationDate): on a fixed date, or a
 * number of days, months or years after the upload. The value is what the class stores
 * (pm_docclasses.expiration_type).
 */
public enum ExpirationType {
	DATE("on"), DAYS("days"), MONTHS("months"), YEARS("years");

	private final String value;

	ExpirationType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
