package com.talrarex.CUF.util.extension.view;

import com.talrarex.database.AdvanceSearchVariableTable;

import java.util.List;

/**
 * Creates search views and the process variables that belong to them.
 */
public interface ViewService {
	/**
	 * 
	 * @param name - nazwa widoku
	 * @param description - opis widoku
	 * @param groupAcceptation - grupowa akceptacja
	 * @param showResults - pokaż wyniki wyszukiwania
	 * @param showFilterForm - otwórz filtr wyników
	 * @param userName - nazwa użytkownika
	 * @param variables - tablica zawierająca opis zmiennych procesowych dla widoku
	 * Opis tablicy zmiennych - patrz moduł administracyjny
	 */
	public void addView(String name, String description, 
			Boolean groupAcceptation, Boolean showResults, Boolean showFilterForm,
			String userName, List<AdvanceSearchVariableTable> variables);
	
	/**
	 * 
	 * @param name - nazwa widoku
	 * @param description - opis widoku
	 * @param groupAcceptation - grupowa akceptacja
	 * @param acceptFromAllPages - akceptuj wszystkie zadania ze wszystkich stron
	 * @param showResults - pokaż wyniki wyszukiwania
	 * @param showFilterForm - otwórz filtr wyników
	 * @param userName - nazwa użytkownika
	 * @param variables - tablica zawierająca opis zmiennych procesowych dla widoku
	 * Opis tablicy zmiennych - patrz moduł administracyjny
	 */
	public void addView(String name, String description, 
			Boolean groupAcceptation, Boolean acceptFromAllPages, Boolean showResults, Boolean showFilterForm,
			String userName, List<AdvanceSearchVariableTable> variables);
	
	/**
	 * Funkcja importuje widoki i zmienne widoków z pliku excel
	 * @param path - ścieżka do pliku
	 */
	public void importFromExcel(String path) throws Exception;
	
}
