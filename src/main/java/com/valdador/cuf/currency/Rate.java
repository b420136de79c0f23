/*
 * A Jackson-bound model of one published NBP rate; unknown JSON fields are skipped.
 */
package com.valdador.cuf.currency;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One rate of an NBP exchange rates answer: {"no":"042/A/NBP/2024","effectiveDate":"2024-03-01","mid":4.3123}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Rate {
	private String no;
	/**
	 * Kept as the JSON string, e.g. "2024-03-01", and not parsed into a date.
	 */
	private String effectiveDate;
	/**
	 * Boxed, so a rate without "mid" reads as null.
	 */
	private Double mid;

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public String getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(String effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public Double getMid() {
		return mid;
	}

	public void setMid(Double mid) {
		this.mid = mid;
	}
}
