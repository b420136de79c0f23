package com.valdador.pwfl.archive;

/**
 * How the files of a document class expire (DocumentClass.getExpirationDate): on a fixed date, a
 * number of days, months or years after the upload, or an ISO-8601 period (P6M) after it. The value
 * is what the class stores (pm_docclasses.expiration_type): the date, the day count and the period
 * under the names that ImportDocClasses and ExportDocClasses use.
 */
public enum ExpirationType {
	DATE("endDay"), DAYS("dayCnt"), MONTHS("months"), YEARS("years"), PERIOD("period");

	private final String value;

	ExpirationType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
