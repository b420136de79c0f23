/*
 * Holds one invoice's header values and its list of DecreePosition lines as a plain bean with no
 * logic beyond storing values. WebServiceClient.SendInvoiceToVATReg turns it into JSON with
 * flexjson, so the bean property names derived from these getters become the JSON keys. Dates are
 * kept as strings and amounts as nullable Double, so any field never set is null in the output.
 * Positions can be appended one at a time through addDecreePosition or swapped wholesale through
 * setvDecreePositions.
 */
package com.valdador.client.invoices.integration;

import java.util.Vector;

public class InvoiceType
{
	private String numerFaktury;
	private String idDostawcy;
	private String dataWplywuDokumentu;
	private String dataDokumentu;
	private String dataPlatnosci;
	private String waluta;
	private Double kwotaNetto;
	private Double kwotaBrutto;
	private String formaPlatnosci;
	private String kategoria;
	private String opisDokumentu;
	private String nazwaRejestru;
	private Integer typRejestru;
	/**
	 * Starts as an empty vector so addDecreePosition works on a freshly built invoice; if
	 * setvDecreePositions is given null, a later addDecreePosition fails with a
	 * NullPointerException.
	 */
	private Vector<DecreePosition> vDecreePositions = new Vector<DecreePosition>();
	
	public InvoiceType() {
		
	}
	
	/**
	 * 
	 * @return decree positions
	 */
	public Vector<DecreePosition> getvDecreePositions() {
		// Returns the live vector rather than a copy, so a caller's changes show up in the invoice
		// and in its JSON; this getter yields the property name vDecreePositions that
		// WebServiceClient includes by name.
		return vDecreePositions;
	}

	/**
	 * 
	 * @param vDecreePositions
	 */
	public void setvDecreePositions(Vector<DecreePosition> vDecreePositions) {
		// Keeps the caller's vector itself, so later changes made through that reference also
		// change this invoice.
		this.vDecreePositions = vDecreePositions;
	}

	/**
	 * 
	 * @return numerFaktury
	 */
	public String getNumerFaktury() {
		return numerFaktury;
	}
	
	/**
	 * 
	 * @param numerFaktury
	 */
	public void setNumerFaktury(String numerFaktury) {
		this.numerFaktury = numerFaktury;
	}
	
	/**
	 * 
	 * @return idDostawcy
	 */
	public String getIdDostawcy() {
		return idDostawcy;
	}
	
	/**
	 * 
	 * @param idDostawcy
	 */
	public void setIdDostawcy(String idDostawcy) {
		this.idDostawcy = idDostawcy;
	}
	
	/**
	 * 
	 * @return dataDokumentu
	 */
	public String getDataDokumentu() {
		return dataDokumentu;
	}
	
	/**
	 * 
	 * @param dataDokumentu
	 */
	public void setDataDokumentu(String dataDokumentu) {
		this.dataDokumentu = dataDokumentu;
	}

	/**
	 * 
	 * @return dataPlatnosci
	 */
	public String getDataPlatnosci() {
		return dataPlatnosci;
	}
	
	/**
	 * 
	 * @param dataPlatnosci
	 */
	public void setDataPlatnosci(String dataPlatnosci) {
		this.dataPlatnosci = dataPlatnosci;
	}
	
	/**
	 * 
	 * @return kwotaNetto
	 */
	public Double getKwotaNetto() {
		return kwotaNetto;
	}
	
	/**
	 * 
	 * @param kwotaNetto
	 */
	public void setKwotaNetto(Double kwotaNetto) {
		this.kwotaNetto = kwotaNetto;
	}
	
	/**
	 * 
	 * @return kwotaBrutto
	 */
	public Double getKwotaBrutto() {
		return kwotaBrutto;
	}
	
	/**
	 * 
	 * @param kwotaBrutto
	 */
	public void setKwotaBrutto(Double kwotaBrutto) {
		this.kwotaBrutto = kwotaBrutto;
	}
	
	/**
	 * 
	 * @param decree
	 */
	public void addDecreePosition(DecreePosition decree) {
		// Appends in call order; Vector accepts duplicates and null, so a position added twice is
		// serialized twice.
		vDecreePositions.add(decree);
	}

	/**
	 * 
	 * @return dataWplywuDokumentu
	 */
	public String getDataWplywuDokumentu() {
		return dataWplywuDokumentu;
	}
	
	/**
	 * 
	 * @param dataWplywuDokumentu
	 */
	public void setDataWplywuDokumentu(String dataWplywuDokumentu) {
		this.dataWplywuDokumentu = dataWplywuDokumentu;
	}

	/**
	 * @return waluta
	 */
	public String getWaluta() {
		return waluta;
	}

	/**
	 * @param waluta the waluta to set
	 */
	public void setWaluta(String waluta) {
		this.waluta = waluta;
	}

	
	public String getFormaPlatnosci() {
		return formaPlatnosci;
	}

	public void setFormaPlatnosci(String formaPlatnosci) {
		this.formaPlatnosci = formaPlatnosci;
	}

	public String getKategoria() {
		return kategoria;
	}

	public void setKategoria(String kategoria) {
		this.kategoria = kategoria;
	}

	public String getNazwaRejestru() {
		return nazwaRejestru;
	}

	public void setNazwaRejestru(String nazwaRejestru) {
		this.nazwaRejestru = nazwaRejestru;
	}

	public Integer getTypRejestru() {
		return typRejestru;
	}

	public void setTypRejestru(Integer typRejestru) {
		this.typRejestru = typRejestru;
	}

	public String getOpisDokumentu() {
		return opisDokumentu;
	}

	public void setOpisDokumentu(String opisDokumentu) {
		this.opisDokumentu = opisDokumentu;
	}
}
