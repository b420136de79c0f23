package com.talrarex.util.dcValidator;

/**
 * DataChooserValidator tries the implementations in turn and stops at the first one returning
 * true.
 */
public interface DCValidator {
	/**
	 * Metoda zwraca true jesli mozna wygenerowac i wyswietlic mapowane wartosci. moze to oznaczac albo
	 * pozytywna walidacje danych z DC albo pominiecie tej walidacji, gdy nie jest to mozliwe
	 */
	public boolean validate();
}
