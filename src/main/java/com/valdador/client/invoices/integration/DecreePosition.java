package com.valdador.client.invoices.integration;

public class DecreePosition
{
	private String mpk;
	private String konto;
	private Double kwotaNettoPos;
	private Integer stawkaVAT;
	private Double vat;
	private Double kwotaBruttoPos;
	private String opisPozycji;
	private String rodzaj;
	private String odliczenia;
	
	public DecreePosition() {
		
	}
	
	/**
	 * 
	 * @return mpk
	 */
	public String getMpk() {
		return mpk;
	}
	
	/**
	 * 
	 * @param mpk
	 */
	public void setMpk(String mpk) {
		this.mpk = mpk;
	}
	
	/**
	 * 
	 * @return konto
	 */
	public String getKonto() {
		return konto;
	}
	
	/**
	 * 
	 * @param konto
	 */
	public void setKonto(String konto) {
		this.konto = konto;
	}
	
	/**
	 * 
	 * @return kwotaNettoPos
	 */
	public Double getKwotaNettoPos() {
		return kwotaNettoPos;
	}
	
	/**
	 * 
	 * @param kwotaNettoPos
	 */
	public void setKwotaNettoPos(Double kwotaNettoPos) {
		this.kwotaNettoPos = kwotaNettoPos;
	}
	
	/**
	 * 
	 * @return opis dekretu
	 */
	public String getOpisPozycji() {
		return opisPozycji;
	}
	
	/**
	 * 
	 * @param opisPozycji
	 */
	public void setOpisPozycji(String opisPozycji) {
		this.opisPozycji = opisPozycji;
	}

	/**
	 * @return the stawkaVAT
	 */
	public Integer getStawkaVAT() {
		return stawkaVAT;
	}

	/**
	 * @param stawkaVAT the stawkaVAT to set
	 */
	public void setStawkaVAT(Integer stawkaVAT) {
		this.stawkaVAT = stawkaVAT;
	}

	/**
	 * @return the vat
	 */
	public Double getVat() {
		return vat;
	}

	/**
	 * @param vat the vat to set
	 */
	public void setVat(Double vat) {
		this.vat = vat;
	}

	/**
	 * @return the kwotaBruttoPos
	 */
	public Double getKwotaBruttoPos() {
		return kwotaBruttoPos;
	}

	/**
	 * @param kwotaBruttoPos the kwotaBruttoPos to set
	 */
	public void setKwotaBruttoPos(Double kwotaBruttoPos) {
		this.kwotaBruttoPos = kwotaBruttoPos;
	}

	public String getRodzaj() {
		return rodzaj;
	}

	public void setRodzaj(String rodzaj) {
		this.rodzaj = rodzaj;
	}

	public String getOdliczenia() {
		return odliczenia;
	}

	public void setOdliczenia(String odliczenia) {
		this.odliczenia = odliczenia;
	}

	
	
}
