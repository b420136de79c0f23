package com.talrarex.CUF.util.extension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Helpers for a dynamic table stored column by column. Each column id maps to one string whose
 * cells are joined with ';', and the n-th cell of every column belongs to row n. The methods
 * rebuild that layout in whatever form the caller needs. Every public method catches all
 * exceptions, logs them and returns whatever result it had built so far, often an empty map or
 * list.
 */
public class DynamicTableFunctions {
	
	public static Logger log = Logger.getLogger(DynamicTableFunctions.class);

	/**
	 * Turns the column strings into one map per row, keyed by column id. The map passed in is
	 * padded in place by check first, so every column has the same cell count. Rows whose cells
	 * are all "" are dropped, so the list can be shorter than the cell count.
	 */
	public static List<Map<String, String>> convertFromMapToListOfMaps(Map<String, Object> contextMap, String[] colIDs) {
		log.trace("************************* convertFromMapToListOfMaps(Map<String, Object>, String[]) ********************");
		List<Map<String, String>> results = new ArrayList<Map<String,String>>();
		try {
			//sprawdzenie i ujednolicenie ilosci elementow
			contextMap = check(contextMap, colIDs);
			List<String> cells = new ArrayList<String>();
			int counter = 0;
			//iteracja po kolumnach
			for(int i = 0; i < colIDs.length; i++) {
				//podzial i dodanie wartosci kolumn do jednej listy
				String[] tab = contextMap.get(colIDs[i]).toString().split(";", -1);
				for(int j = 0; j < tab.length; j++) {
					cells.add(tab[j]);
				}
			}
			//liczba wierszy
			counter = cells.size() / colIDs.length;
			for(int i = 0; i < counter; i++) {
				//dodanie nowego wiersza i wypelnienie jego kolumn
				Map<String, String> row = new HashMap<String, String>();
				for(int j = 0; j < colIDs.length; j++) {
					// Cell i of column j sits at counter*j+i. With A="1;2" and B="x;y", cells is
					// [1,2,x,y], counter is 2, and row 1 takes cells[1]="2" and cells[3]="y".
					row.put(colIDs[j], cells.get((counter*j)+i));
				}
				//sprawdzenie czy dodany wiersz nie jest pusty
				boolean bRecordIsEmpty = true;
				Iterator<String> rowIter = row.keySet().iterator();
				while (rowIter.hasNext()) {
					String key = rowIter.next();
					String value = row.get(key);
					if(!value.equals("")) {
						bRecordIsEmpty = false;		
						break;
					}				
				}
				if(!bRecordIsEmpty)
					results.add(row);
			}	
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}	
		return results;
	}
	
	/**
	 * The inverse of convertFromMapToListOfMaps: each column becomes one ';'-joined string. A null
	 * list gives an empty map with no column keys at all, not columns holding "". A row lacking a
	 * column contributes the text "null" to that column.
	 */
	public static Map<String, Object> convertFromListOfMapsToMap(List<Map<String, String>> listOfMaps,  String[] colIDs) {
		log.trace("************************* convertFromListOfMapsToMap(List<Map<String, String>>, String[]) ********************");
		Map<String, Object> results = new HashMap<String,Object>();
		try {
			if (null == listOfMaps) return results;
			List<String> cells = new ArrayList<String>();
			int counter = 0;
			//iteracja po wierszach
			for(int i = 0; i < listOfMaps.size(); i++) {
				//podzial i przepisanie wierszy do listy
				for(int j = 0; j < colIDs.length; j++) {
					cells.add(listOfMaps.get(i).get(colIDs[j]));
				}
			}
			// Here cells is row-major (all cells of row 0 first), so the index below is
			// colIDs.length*j+i rather than counter*j+i.
			counter = cells.size() / colIDs.length;
			//iteracja po kolumnach
			for(int i = 0; i < colIDs.length; i++) {
				//dodanie nowej kolumny i wypelnienie jej wartosciami
				String column = "";
				for(int j = 0; j < counter; j++) {
					// The last cell gets no trailing ';', so n rows give exactly n-1 separators
					// and split(";", -1) reads back n cells.
					if(j != counter - 1)
						column = column + cells.get((colIDs.length*j)+i)+";";			
					else
						column = column + cells.get((colIDs.length*j)+i);
				}		
				results.put(colIDs[i], column);
			}	
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}	
		return results;
	}
	
	/**
	 * Same split as convertFromMapToListOfMaps, but each row is returned as one ';'-joined string.
	 * Empty rows are kept, so the list size always equals the padded cell count.
	 */
	public static List<String> convertFromColumnsToRows(Map<String, Object> contextMap, String[] colIDs) {
		log.trace("************************* convertFromColumnsToRows(Map<String, Object>, String[]) ********************");
		List<String> results = new ArrayList<String>();
		try {
			//sprawdzenie i ujednolicenie ilosci elementow
			contextMap = check(contextMap, colIDs);
			List<String> cells = new ArrayList<String>();
			int counter = 0;
			//iteracja po kolumnach
			for(int i = 0; i < colIDs.length; i++) {
				//podzial i dodanie wartosci kolumn do jednej listy
				String[] tab = contextMap.get(colIDs[i]).toString().split(";", -1);
				for(int j = 0; j < tab.length; j++) {
					cells.add(tab[j]);
				}
			}
			//liczba wierszy
			counter = cells.size() / colIDs.length;
			for(int i = 0; i < counter; i++) {
				//dodanie nowego wiersza i wypelnienie jego kolumn
				String row = "";
				for(int j = 0; j < colIDs.length; j++) {
					if(j != colIDs.length -1)
						row = row + cells.get((counter*j)+i)+";";
					else
						row = row + cells.get((counter*j)+i);
				}
				results.add(row);
			}	
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}	
		return results;
	}
	
	/**
	 * Reads each row string as exactly colIDs.length cells in order. A row with more or fewer
	 * cells shifts every later cell into the wrong column, because the cells are flattened before
	 * being regrouped.
	 */
	public static Map<String, Object> convertFromRowsToColumns(List<String> rows, String[] colIDs) {
		log.trace("************************* convertFromRowsToColumns(List<String>, String[]) ********************");
		Map<String, Object> results = new HashMap<String,Object>();
		try {
			List<String> cells = new ArrayList<String>();
			int counter = 0;
			//iteracja po wierszach
			for(int i = 0; i < rows.size(); i++) {
				//podzial i przepisanie wierszy do listy
				String[] tab = rows.get(i).split(";", -1);
				for(int j = 0; j < tab.length; j++) {
					cells.add(tab[j]);
				}
			}
			counter = cells.size() / colIDs.length;
			//iteracja po kolumnach
			for(int i = 0; i < colIDs.length; i++) {
				//dodanie nowej kolumny i wypelnienie jej wartosciami
				String column = "";
				for(int j = 0; j < counter; j++) {
					if(j != counter - 1)
						column = column + cells.get((colIDs.length*j)+i)+";";			
					else
						column = column + cells.get((colIDs.length*j)+i);
				}		
				results.put(colIDs[i], column);
			}	
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}	
		return results;
	}
	
	/**
	 * Deletes every row where at least one column with a condition equals one of that condition's
	 * ';'-separated values, ignoring case. Condition keys that are not in colIDs are ignored.
	 */
	public static Map<String, Object> deleteRecordsAnyCondition(Map<String, Object> contextMap, String[] colIDs, Map<String, String> conditions) {
		log.trace("************************* deleteRecordsAnyCondition(Map<String, Object>, String[], Map<String, String>) ********************");
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			//sprawdzenie i ujednolicenie ilosci elementow
			contextMap = check(contextMap, colIDs);
			//przerzucenie wartosci kolumn do listy mapow
			List<Map<String, String>> records = convertFromMapToListOfMaps(contextMap, colIDs);
			int i = 0;
			//petla zewnetrzna iteruje po wierszach
			for(i = 0; i < records.size(); i++) {
				//petla wewnetrzna iteruje po kolumnach
				for(int j = 0; j < colIDs.length; j++) {
					boolean isDeleted = false;
					//sprawdzenie, czy dla kolumny zdefiniowano warunek
					if(!records.isEmpty() && (conditions.get(colIDs[j]) != null)) {
						//podzial ciagu wartosci warunku na pojedyncze wartosci
						String[] tab = conditions.get(colIDs[j]).split(";", -1);
						for(int k = 0; k < tab.length; k++) {
							if(records.get(i).get(colIDs[j]).compareToIgnoreCase(tab[k]) == 0) {
								log.debug("Usunieto element o indeksie "+i);
								// Removing a row shifts the following rows down by one, so the
								// scan below restarts from row 0 rather than continuing from the
								// current index.
								records.remove(i);
								isDeleted = true;
								break;
							}
						}
					}
					//jesli usunieto element przerywana jest iteracja po kolumnach
					if(isDeleted) {										
						//po usunieciu wiersza ustawienie i na -1 co powoduje reset iteracji i sprawdzenie jeszcze raz od wiersza nr. 0
						i = -1;			
						break;
					}
				}
			}
			//powrot do mapy
			if(!records.isEmpty())
				results = convertFromListOfMapsToMap(records, colIDs);
			else
				results = convertFromListOfMapsToMap(null, colIDs);
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
		return results;
	}
	
	/**
	 * Deletes rows where every condition matches. The target is conditions.size(), so a condition
	 * keyed by a column outside colIDs can never be met, and then no row is deleted.
	 */
	public static Map<String, Object> deleteRecordsAllConditions(Map<String, Object> contextMap, String[] colIDs, Map<String, String> conditions) {
		log.trace("************************* deleteRecordsAllConditions(Map<String, Object>, String[], Map<String, String>) ********************");
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			//sprawdzenie i ujednolicenie ilosci elementow
			contextMap = check(contextMap, colIDs);
			//przerzucenie wartosci kolumn do listy mapow
			List<Map<String, String>> records = convertFromMapToListOfMaps(contextMap, colIDs);
			int i = 0;
			int nrOfConditions = conditions.size();
			int fulfilled = 0;
			//petla zewnetrzna iteruje po wierszach
			for(i = 0; i < records.size(); i++) {
				fulfilled = 0;
				//petla wewnetrzna iteruje po kolumnach
				for(int j =0; j < colIDs.length; j++) {			
					//sprawdzenie, czy dla kolumny zdefiniowano warunek
					if(!records.isEmpty() && (conditions.get(colIDs[j]) != null)) {
						//podzial ciagu wartosci warunku na pojedyncze wartosci
						String[] tab = conditions.get(colIDs[j]).split(";", -1);
						for(int k = 0; k < tab.length; k++) {
							if(records.get(i).get(colIDs[j]).compareToIgnoreCase(tab[k]) == 0) {
								// The break counts each column at most once, even if several of
								// its listed values match.
								fulfilled++;
								break;
							}
						}
					}
				}
				if(fulfilled == nrOfConditions) {
					log.debug("Usunieto element o indeksie "+i);
					records.remove(i);
					// Restarts the scan from row 0 after a removal, as in
					// deleteRecordsAnyCondition.
					i = -1;
				}
			}
			//powrot do mapy 
			if(!records.isEmpty())
				results = convertFromListOfMapsToMap(records, colIDs);
			else
				results = convertFromListOfMapsToMap(null, colIDs);
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
		return results;
	}
	
	/**
	 * Collects each row that matches at least one condition. The break after a hit adds a row
	 * once, even if several columns match it.
	 */
	public static Map<String, Object> findRecordsAnyCondition(Map<String, Object> contextMap, String[] colIDs, Map<String, String> conditions) {
		log.trace("************************* findRecordsAnyCondition(Map<String, Object>, String[], Map<String, String>) ********************");
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			//sprawdzenie i ujednolicenie ilosci elementow
			contextMap = check(contextMap, colIDs);
			//przerzucenie wartosci kolumn do listy mapow
			List<Map<String, String>> records = convertFromMapToListOfMaps(contextMap, colIDs);
			//stworzenie nowej listy mapow do znalezionych elementow
			List<Map<String, String>> found = new ArrayList<Map<String,String>>();
			//petla zewnetrzna iteruje po wierszach
			for(int i = 0; i < records.size(); i++) {
				//petla wewnetrzna iteruje po kolumnach
				for(int j = 0; j < colIDs.length; j++) {
					boolean isFound = false;
					//sprawdzenie, czy dla kolumny zdefiniowano warunek
					if(!records.isEmpty() && (conditions.get(colIDs[j]) != null)) {
						//podzial ciagu wartosci warunku na pojedyncze wartosci
						String[] tab = conditions.get(colIDs[j]).split(";", -1);
						for(int k = 0; k < tab.length; k++) {
							if(records.get(i).get(colIDs[j]).compareToIgnoreCase(tab[k]) == 0) {
								//znaleziony element dodawany jest do listy found
								log.debug("Znaleziono "+(found.size() + 1)+" element");
								found.add(records.get(i));
								isFound = true;
								break;
							}
						}
					}
					if(isFound) {
						//wiersz zostal dodany do listy found, przejscie do kolejnego wiersza
						break;
					}
				}
			}
			//powrot ze znalezionymi elementami do mapy
			if(!found.isEmpty())
				results = convertFromListOfMapsToMap(found, colIDs);
			else
				results = convertFromListOfMapsToMap(null, colIDs);
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
		return results;
	}
	
	/**
	 * Keeps rows whose count of matching conditions equals conditions.size(). The break counts
	 * each column at most once, even if several of its listed values match.
	 */
	public static Map<String, Object> findRecordsAllConditions(Map<String, Object> contextMap, String[] colIDs, Map<String, String> conditions) {
		log.trace("************************* findRecordsAllConditions(Map<String, Object>, String[], Map<String, String>) ********************");
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			//sprawdzenie i ujednolicenie ilosci elementow
			contextMap = check(contextMap, colIDs);
			//przerzucenie wartosci kolumn do listy mapow
			List<Map<String, String>> records = convertFromMapToListOfMaps(contextMap, colIDs);
			//stworzenie nowej listy mapow do znalezionych elementow
			List<Map<String, String>> found = new ArrayList<Map<String,String>>();
			int nrOfConditions = conditions.size();
			int fulfilled = 0;
			//petla zewnetrzna iteruje po wierszach
			for(int i = 0; i < records.size(); i++) {
				fulfilled = 0;
				//petla wewnetrzna iteruje po kolumnach
				for(int j = 0; j < colIDs.length; j++) {			
					//sprawdzenie, czy dla kolumny zdefiniowano warunek
					if(!records.isEmpty() && (conditions.get(colIDs[j]) != null)) {
						//podzial ciagu wartosci warunku na pojedyncze wartosci
						String[] tab = conditions.get(colIDs[j]).split(";", -1);
						for(int k = 0; k < tab.length; k++) {
							if(records.get(i).get(colIDs[j]).compareToIgnoreCase(tab[k]) == 0) {
								fulfilled++;							
								break;
							}
						}
					}
				}
				if(fulfilled == nrOfConditions) {
					log.debug("Znaleziono "+(found.size()+1)+" element");
					found.add(records.get(i));
				}		
			}
			//powrot ze znalezionymi elementami do mapy
			if(!found.isEmpty())
				results = convertFromListOfMapsToMap(found, colIDs);
			else
				results = convertFromListOfMapsToMap(null, colIDs);
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
		return results;
	}
	
	/**
	 * Appends rows built from toAdd, whose values are ';'-joined lists per column. Every id in
	 * colIDs must be a key in toAdd: a missing key throws, and an empty map comes back.
	 */
	public static Map<String, Object> addRecords(Map<String, Object> contextMap, String[] colIDs, Map<String, String> toAdd) {
		log.trace("************************* addRecords(Map<String, Object>, String[], Map<String, String>) ********************");
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			//sprawdzenie i ujednolicenie ilosci elementow
			contextMap = check(contextMap, colIDs);
			//przerzucenie wartosci kolumn do listy mapow
			List<Map<String, String>> records = convertFromMapToListOfMaps(contextMap, colIDs);
			List<String> row = new ArrayList<String>();
			int max = 0;
			//sprawdzenie jaka jest maksymalna liczba elementow dodawanych do kolumny
			for(int i = 0; i < colIDs.length; i++) {
				String[] tab = toAdd.get(colIDs[i]).split(";", -1);
				if(max < tab.length)
					max = tab.length;
			}
			for(int i = 0; i < colIDs.length; i++) {
				String[] tab = toAdd.get(colIDs[i]).split(";", -1);
				for(int j = 0; j < tab.length; j++) {
					row.add(tab[j]);
				}
				// Shorter lists are padded with "" up to the longest one. With A="1;2" and B="x",
				// row becomes [1,2,x,""], giving the rows (1,x) and (2,"").
				if(tab.length != max) {
					//uzupelnienie kolumn o puste elementy
					for(int k = 0; k < (max - tab.length); k++) {
						row.add("");
					}
				}
			}
			for(int i = 0; i < (row.size()/colIDs.length); i++) {
				Map<String, String> adder = new HashMap<String, String>();
				for(int j = 0; j < colIDs.length; j++) {
					// row is column-major with max cells per column, so row.size()/colIDs.length
					// equals max.
					adder.put(colIDs[j], row.get((row.size()/colIDs.length)*j+i));
				}
				log.debug("Dodano nowy element");
				records.add(adder);
			}
			//powrot do mapy
			if(!records.isEmpty())
				results = convertFromListOfMapsToMap(records, colIDs);
			else
				results = convertFromListOfMapsToMap(null, colIDs);
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
		return results;
	}
	
	/**
	 * For each row where any condition matches, every column that has a key in toUpdate is
	 * overwritten with that value. The first pass through list and map drops all-empty rows before
	 * the update.
	 */
	public static Map<String, Object> updateRecordsAnyCondition(Map<String, Object> contextMap, String[] colIDs, Map<String, String> conditions, Map<String, String> toUpdate) {
		log.trace("************************* updateRecordsAnyCondition(Map<String, Object>, String[], Map<String, String>, Map<String, String>) ********************");
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			contextMap = check(contextMap, colIDs);
			//zmiennie pomocnicze
			Map<String, Object> help = new HashMap<String, Object>();
			//wstepne przeniesienie do listy mapow i nowej mapy, żeby wykonac iteracje z warunkami
			results = convertFromListOfMapsToMap(convertFromMapToListOfMaps(contextMap, colIDs), colIDs);
			List<Map<String, String>> updater = convertFromMapToListOfMaps(results, colIDs);
			for(int i = 0; i < updater.size(); i++) {
				// The update goes into a copy, so the condition checks still read the row's
				// original values from updater.
				Map<String, String> dane = new HashMap<String,String>();
				dane.putAll(updater.get(i));
				for (int j = 0; j < colIDs.length; j++) {
					boolean isFound = false;
						//kontrola warunkow
					if(!dane.isEmpty() && (conditions.get(colIDs[j])) != null) {
						//podzial ciagu wartosci warunku na pojedyncze wartosci
						String[] tab = conditions.get(colIDs[j]).split(";", -1);
						for(int k = 0; k < tab.length; k++) {
							if(updater.get(i).get(colIDs[j]).compareToIgnoreCase(tab[k]) == 0) {						
								isFound = true;
							}
						}
					}
					//znalezienie warunku
					if(isFound) {	
						for (int k = 0; k < colIDs.length; k++) {
								//aktualizacja danego wiersza
							if(!dane.isEmpty() && (toUpdate.get(colIDs[k])) != null) {
								log.debug("Uaktualniono element o indeksie "+i);
								dane.put(colIDs[k], toUpdate.get(colIDs[k]));
							}
						}	
						//wiersz zaktualizowany, kolejne warunki nie sa sprawdzane
						break;
					}
				}
				//wpisanie do listy mapow zaktualizowanych elementow
				updater.set(i, dane);
			}
			//wprowadzenie zaktualizowanych danych do finalnej mapy
			help = convertFromListOfMapsToMap(updater, colIDs);		
			// results already holds every column from the first pass, so putAll replaces each
			// column with its updated string.
			results.putAll(help);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}	
		return results;
	}
	
	/**
	 * Same as updateRecordsAnyCondition, but a row is updated only when the number of matching
	 * conditions equals conditions.size().
	 */
	public static Map<String, Object> updateRecordsAllConditions(Map<String, Object> contextMap, String[] colIDs, Map<String, String> conditions, Map<String, String> toUpdate) {
		log.trace("************************* updateRecordsAllConditions(Map<String, Object>, String[], Map<String, String>, Map<String, String>) ********************");
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			//sprawdzenie i ujednolicenie ilosci elementow
			contextMap = check(contextMap, colIDs);
			//zmiennie pomocnicze
			Map<String, Object> help = new HashMap<String, Object>();
			//wstepne przeniesienie do listy i mapy, żeby wykonac iteracje z warunkami
			results = convertFromListOfMapsToMap(convertFromMapToListOfMaps(contextMap, colIDs), colIDs);
			List<Map<String, String>> updater = convertFromMapToListOfMaps(results, colIDs);
			int nrOfConditions = conditions.size();
			int fulfilled = 0;
			//dla kolejnych elementow map
			for(int i = 0; i < updater.size(); i++) {
				//zmienna pomocnicza
				Map<String, String> dane = new HashMap<String, String>();
				dane.putAll(updater.get(i));
				fulfilled = 0;
				for (int j = 0; j < colIDs.length; j++) {
					if(!dane.isEmpty() && (conditions.get(colIDs[j])) != null) {
						//podzial ciagu wartosci warunku na pojedyncze wartosci
						String[] tab = conditions.get(colIDs[j]).split(";", -1);
						for(int k = 0; k < tab.length; k++) {
							if(updater.get(i).get(colIDs[j]).compareToIgnoreCase(tab[k]) == 0) {							
								fulfilled++;
								break;
							}
						}
					}
				}
				if(fulfilled == nrOfConditions) {
					for (int k = 0; k < colIDs.length; k++) {
						if(!dane.isEmpty() && (toUpdate.get(colIDs[k])) != null) {
							log.debug("Uaktualniono element o indeksie "+i);
							dane.put(colIDs[k], toUpdate.get(colIDs[k]));
						}
					}	
				}
				updater.set(i, dane);
			}
			//wprowadzenie zaktualizowanych danych do finalnej mapy
			help = convertFromListOfMapsToMap(updater, colIDs);
			results.putAll(help);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}	
		return results;
	}
	
	/**
	 * Metoda sprawdza, czy dynamiczna tabela ma ujednolicona liczbe elementow w kazdej kolumnie
	 * @param map - dynamiczna tabela
	 * @param colIDs - identyfikatory kolumn dynamicznej tabeli
	 * @return map - dynamiczna tabela z uzupelnionymi kolumnami
	 */
	public static Map<String, Object> check(Map<String, Object> map, String[] colIDs) {
		
		try {
			// pobierz maksymalna liczbe elementow
			int maxElementsCount = getMaxElementsCount(map, colIDs);
			for(int i = 0; i < colIDs.length; i++) {
				String currentColumnId = colIDs[i];
				// pobierz aktualna liczbe elementow
				int counter = getElementsCount(map, currentColumnId);
				// uzupelnij kolumne do momentu uzyskania maksymalnej liczby elementow
				while (counter < maxElementsCount) {
					// A missing or null column counts as 0 cells. It first becomes "", which
					// already holds one cell, and after that each ';' adds one more. Example: with
					// a maximum of 3, a missing column goes "" → ";" → ";;", which is three cells.
					if(counter > 0)
						map.put(currentColumnId, map.get(currentColumnId) + ";" );
					else
						map.put(currentColumnId, "");
					counter += 1;
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return map;
	}
	
	/**
	 * Metoda zwraca maksymalna liczbe elementow w kolumnach dynamicznej tabeli
	 * @param map - dynamiczna tabela
	 * @param colIDs - identyfikatory kolumn dynamicznej tabeli 
	 * @return max - maksymalna liczba elementow w kolumnie
	 */
	public static int getMaxElementsCount(Map<String, Object> map, String [] colIDs) {
		
		int max = 0;
	    for (int i = 0; i < colIDs.length; i++) {
	    	int elementsCount = getElementsCount(map, colIDs[i]);
	    	if (max < elementsCount) {
	    		max = elementsCount;
	    	}
	    }
	    return max;
	}
	
	/**
	 * Metoda zwraca liczbe obecnych elementow w kolumnie
	 * @param map - dynamiczna tabela
	 * @param colId - identyfikator kolumny dynamicznej tabeli
	 * @return elementsCount - liczba elementow w kolumnie
	 */
	public static int getElementsCount(Map<String, Object> map, String colId) {
		
		// jezeli map zawiera kolumne o podanym Id i istnieja elementy to...
		if(map.containsKey(colId) && (map.get(colId) != null)) {
			// An empty string still splits into one cell, so only a missing key or a null value
			// gives 0 cells.
			String columnContent = map.get(colId).toString();
			String [] rows = columnContent.split(";", -1);
			int elementsCount = rows.length;
			return elementsCount;
		}
		return 0;
	}
}
