package com.talrarex.util;

import java.util.ArrayList;

/**
 * Holder for a barcode label print: the label path and its source list. bActive is the string
 * "FALSE" until set.
 */
public class BarcodePrintDefinition {
	/**
	 * Tablica stringow - zrodel do etykiety
	 */
	private ArrayList asSource = null;
	/**
	 * Sciezka do etykiety
	 */
	private String sLabelPath;
	/**
	 * status komponentu
	 */
    private String bActive = "FALSE";

	/**
	 * Kontruktor klasy inicjalizacja wszystkich obiektow
	 */
	public BarcodePrintDefinition ()
	{
		//deklaracja pustej listy
		asSource = new ArrayList();
    }
	
	/**
	* getter
	*/
	public ArrayList getAsSource()
	{
		// Returns the live list, so changes made through it alter this definition.
		return asSource;
	}
	/**
	* seter
	*/
	public void setAsSource( ArrayList asSource)
	{
      this.asSource = asSource;
    }

	/**
	* getter
	*/
	public String getBActive()
	{
		return this.bActive;
	}
	/**
	* seter
	*/
	public void setBActive(String bActive)
	{
      this.bActive = bActive;
    }

	/**
	* getter
	*/
	public String getSLabelPath()
	{
		return this.sLabelPath;
	}
	/**
	* seter
	*/
	public void setSLabelPath( String sLabelPath )
	{
      this.sLabelPath = sLabelPath;
    }
}
