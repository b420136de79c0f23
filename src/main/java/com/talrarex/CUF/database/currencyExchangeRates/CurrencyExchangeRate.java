package com.talrarex.CUF.database.currencyExchangeRates;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Exchange rate of one currency (code) on one date: one conversion unit of the currency is worth rate in the home currency, so an amount converts as amount * conversion * rate.
 */
@Entity
@Table(name = "cuf_currency_exchange_rate")
public class CurrencyExchangeRate implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(name = "code", length = 3)
	private String code;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "rate_date")
	private Date date;

	@Column(name = "rate")
	private double rate;

	@Column(name = "conversion")
	private double conversion;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public double getConversion() {
		return conversion;
	}

	public void setConversion(double conversion) {
		this.conversion = conversion;
	}

}
