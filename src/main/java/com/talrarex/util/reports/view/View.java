package com.talrarex.util.reports.view;

import com.talrarex.struts.form.ReportVariableForm;

import java.util.HashMap;

/**
 * Interfejs reprezentujący widok danych dla raportu.
 */
public interface View
{
	/**
	 * Daje zapytanie zwracające wyniki do wypełnienia raportu.
	 * 
	 * @return zapytanie zbierające dane
	 */
	public String toSQL();
	
	/**
	 * Ilość zmiennych w widoku.
	 * 
	 * @return ilość wszystkich zmiennych
	 */
	public int size();
	
	
	/**
	 * Utrwala widok w bazie danych.
	 * 
	 * @param reportName nazwa raportu
	 * @return id widoku
	 */
	public long save(String reportName);
	
	
	
	/**
	 * Nazwy widokowe zmiennych.
	 * 
	 * @return zmienne i ich oznaczenie widokowe
	 */
	public HashMap<String, String> variableViewNames();
	
	/**
	 * Daje typ zmiennej.
	 * 
	 * @param name nazwa zmiennej
	 * @return jej typ
	 */
	public String type(String name);
	
	/**
	 * Wypełna tablicę zmiennymi bazowymi (tj. bez funkcji agregujących).
	 * 
	 * @param reportVariableForm formularz odpowiedzialny za wyświetlenie pól widoku
	 */
	public void populate(ReportVariableForm[] reportVariableForm);
	
	/**
	 * Daje id widoku.
	 * 
	 * @return id widoku
	 */
	public long id();
}
