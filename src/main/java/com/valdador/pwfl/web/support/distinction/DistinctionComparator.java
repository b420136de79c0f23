package com.valdador.pwfl.web.support.distinction;

import com.talrarex.util.AdvanceSearchResult.AdvanceVariable;

import java.util.List;

/**
 * Interfejs dla komparatorów.
 */

public interface DistinctionComparator
{
	/**
	 * Nazwa komparatora wyświetlana podczas edycji
	 * @return nazwa komparatora
	 */
	public String getName();

	/**
	 * W tej metodzie powinna znaleźć się wszelka logika potrzebna
	 * do porównania warunków w<br> parametrze fields
	 * @param variables Zmienne używane w procesie lub widoku
	 * @param fields Lista pól zawierająca warunki cząstkowe do porównania
	 * oraz ich wartości.
	 * @return true if condition met, false otherwise
	 * @throws Exception dowolny wyjątek w razie błędu porównania
	 */
	public boolean compare(List<AdvanceVariable> variables, List<Field> fields) throws Exception;

	/**
	 * Metoda która definiuje wygląd pól w kreatorze warunków.
	 * @param viewId id widoku
	 * @return List<Field> lista pól
	 */
	List<Field> getFieldsDefinition(String viewId);

	/**
	 * Metoda tworzy warunek do wyświetlenia na liście wyróżnień. 
	 * Warunek powinien być czytelny dla użytkownika. Przykładowy warunek do wyświetlenia: 
	 * "nazwa zmiennej" = "wartość".
	 * 
	 * @param fields
	 * 			lista pól
	 * @return condition
	 * 			warunek do wyświetlenia 
	 */
	public String getConditionToDisplay(List<Field> fields);
}
