/*
 * A Jackson-bound model of one currency's NBP rate answer; unknown JSON fields are skipped, and
 * rates holds one entry per published rate.
 */
package com.valdador.cuf.currency;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An NBP exchange rates answer for one currency:
 * {"table":"A","currency":"euro","code":"EUR","rates":[{...},...]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Exchange {
	private String table;
	private String currency;
	private String code;
	/**
	 * Starts as an empty list, so an answer without "rates" gives an empty list rather than null.
	 */
	private List<Rate> rates = new ArrayList<>();

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<Rate> getRates() {
		return rates;
	}

	public void setRates(List<Rate> rates) {
		this.rates = rates;
	}
}
