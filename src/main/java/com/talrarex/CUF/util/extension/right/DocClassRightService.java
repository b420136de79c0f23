package com.talrarex.CUF.util.extension.right;

/**
 * Imports rights to document classes from spreadsheets (.xls or .xlsx, headers in the first row,
 * one right a row).
 */
public interface DocClassRightService {

	/**
	 * Grants the rights of the sheet: columns "Nazwa klasy", "Nazwa użytkownika/grupy", "Grupa"
	 * (true/false), "Poziom uprawnienia" (Odczyt, Modyfikacja or Usuwanie, each including the ones
	 * before it) and "Dodawanie dokumentów" (true/false).
	 */
	void importDocumentClassRights(String path) throws Exception;

	/**
	 * Adds the conditional rights of the sheet: columns "Nazwa klasy", "Nazwa użytkownika/grupy",
	 * "Grupa" (true/false), "Typ warunku" ("Dokumenty w zadaniach użytkownika" or "Porównanie
	 * wartości") and "Warunek" (the condition, for a comparison of values).
	 */
	void importDocumentClassConditionRightsFromExcel(String path) throws Exception;
}
