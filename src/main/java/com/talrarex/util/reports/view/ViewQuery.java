package com.talrarex.util.reports.view;

import com.talrarex.database.DBManagement;
import com.talrarex.util.reports.sqlquery.validator.Validator;
import com.talrarex.util.reports.sqlquery.validator.ValidatorFactory;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Set;

/**
 * Przechowuje zapytanie bazowe widoku oraz typy jego zmiennych.
 */
public class ViewQuery
{
	/**
	 * Odpowiada za walidację zapytania.
	 */
	private Validator validator = new ValidatorFactory().make();
	
	/**
	 * Widokowy komunikat na niepowodzenia.
	 */
	private static final String message =
		"SELECT text('System could not display results due to security reasons.') AS SyntaxQueryError";
	private static final String message2 =
		"System_nie_moze_wykonac_zapytania_ze_wzgledow_bezpieczenstwa";
	
	/**
	 * Pary nazwa zmiennej na typ danych.
	 */
	private HashMap<String, String> namesTypes;
	
	/**
	 * Bazowe zapytanie po walidacji.
	 */
	private String baseQuery;
	
	/**
	 * Tworzy nową reprezentację zapytania.
	 * Jeśli walidator odrzuci zapytanie lub typów zmiennych nie da się
	 * ustalić, rzuca SQLException.
	 * 
	 * @param query zapytanie
	 * @throws SQLException 
	 */
	public ViewQuery(String query) throws SQLException
	{
		try {
			this.baseQuery = validator.validate(query);
		} catch (Exception e) {
			throw new SQLException(message2);
		}
		
		this.namesTypes = new DBManagement().variableNamesAndTypes(baseQuery);
		
		try {
			for (String name : namesTypes.keySet()) {
				String dbType = this.namesTypes.get(name);
				String type = validator.getType(dbType);
				namesTypes.put(name, type);
			}
		} catch (Exception e) {
			throw new SQLException("Zapytanie_zawiera_bledy");
		}
	}
	
	/**
	 * Daje typ zmiennej.
	 * 
	 * Dla zmiennej nieznanej w widoku zwraca "STRING".
	 * 
	 * @param name nazwa zmiennej
	 * @return typ zmiennej
	 */
	public String type(String name)
	{
		String type = namesTypes.get(name);
		return type == null ? "STRING" : type;
	}
	
	/**
	 * Set wszystkich nazw zmiennych używanych w zapytaniu.
	 * 
	 * @return set nazw zmiennych
	 */
	public Set<String> variableSet()
	{
		return namesTypes.keySet();
	}
	
	/**
	 * Ustawia typy dla zapytania.
	 * 
	 * @param namesTypes nazwy zmiennych i ich typy
	 */
	public void setNamesTypes(HashMap<String, String> namesTypes)
	{
		this.namesTypes = namesTypes;
	}
	
	/**
	 * Daje typy zmiennych w tym zapytaniu.
	 * 
	 * @return nazwy zmiennych i ich typy
	 */
	public HashMap<String, String> getNamesTypes()
	{
		return namesTypes;
	}

	public String toSQL() {
		return baseQuery;
	}
}
