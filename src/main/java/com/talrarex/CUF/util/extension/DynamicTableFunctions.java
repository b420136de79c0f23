package com.talrarex.CUF.util.extension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Helpers for tables kept as one process variable per column. Each variable holds that column's
 * cells joined by ";", and the cell at the same position in every column forms one row.
 */
public class DynamicTableFunctions
{
	public static Logger log = Logger.getLogger(DynamicTableFunctions.class);
	
	/**
	 * Funkcja konwertuje typ danych z Map<String, Object> na List<Map<String, String>>
	 * 
	 * @param contextMap Mapa kontekst Activiti
	 * @param colIDs Tablica identyfikatorów zmiennych procesowych znajdujących się w mapie kontekstu
	 * Activiti
	 * 	  
	 * @return Wynik działania funkcji konwersji
	 * 
	 */
	public static List<Map<String, String>> convertFromMapToListOfMaps(Map<String, Object> contextMap, String[] colIDs)
	{
		List<Map<String,String>> results= new ArrayList<Map<String,String>>();
		log.trace("************************* convertFromMapToListOfMaps(Map<String, Object>, String[]) ********************");
		try
		{
			// check pads shorter columns with empty cells so every column splits to the same
			// count. Without that, the counter*j+i indexing would read cells from the wrong
			// column.
			contextMap=check(contextMap,colIDs);
			List<String> cells=new ArrayList<String>();
			int counter=0;
				
			for(int i=0; i<colIDs.length;i++) 
			{
				// The -1 limit keeps trailing empty cells, so "a;;" yields three values, not one.
				// Without it, the column lengths could differ and the row indexing would go out of
				// step.
				String[] tab=contextMap.get(colIDs[i]).toString().split(";",-1);
				for(int j=0; j<tab.length;j++)
					cells.add(tab[j]);	
			}
					
			// cells holds column-major data: all values of the first column, then all of the
			// second, and so on. With 2 columns and 3 rows it is [a0,a1,a2,b0,b1,b2], so counter
			// is 6/2=3.
			counter=cells.size()/colIDs.length;
					
			for(int i=0; i<counter; i++) 	
			{
				Map<String,String> row=new HashMap<String,String>();
				// Cell (row i, column j) sits at counter*j+i. For row 1, column 1 with counter=3
				// that is index 3*1+1=4, which is b1.
				for(int j=0; j<colIDs.length; j++)
	                  row.put(colIDs[j], cells.get(counter*j+i));
						
				// A row is kept only if at least one cell is non-empty, so all-blank rows are
				// dropped and the output can have fewer rows than counter.
				boolean bRecordIsEmpty = true;
				Iterator<String> rowIter = row.keySet().iterator();
				while(rowIter.hasNext())
				{
					String key = rowIter.next();
					String value = row.get(key);
					if(!value.equals(""))
					{
						bRecordIsEmpty = false;
						break;
					}
				}
						
				if(!bRecordIsEmpty)
					results.add(row);
		    }
		} 
		catch (Exception e) 
		{
		    // Errors are only logged, and the rows built so far are returned, so callers never see
		    // an exception.
		    log.error(e.getMessage(), e);
		} 
		return(results);
	}
	/**
	 * Funkcja konwertuje typ danych z List<Map<String, String>> na Map<String, Object>
	 * 
	 * @param listOfMaps Wartości przeznaczone do konwersji
	 * @param colIDs Tablica identyfikatorów zmiennych procesowych znajdujących się w mapie kontekstu
	 * Activiti
	 * @return Wynik działania funkcji konwersji
	 */
	@SuppressWarnings("unchecked")
	public static Map <String,Object> convertFromListOfMapsToMap(List<Map<String,String>> listOfMaps, String[] colIDs)
	{
		log.trace("************************* convertFromListOfMapsToMap(List<Map<String, String>>, String[]) ********************");
		Map <String,Object> results= new HashMap<String,Object>(); 
		try
		{
			// A null list yields an empty map. The delete, find and add methods pass null when no
			// rows remain.
			if(listOfMaps==null)
				return(results);
			List<String> cells=new ArrayList<String>();
			int counter=0;
			for(int i=0; i<listOfMaps.size();i++) 
			{
				for(int j=0; j<colIDs.length;j++)
					cells.add(listOfMaps.get(i).get(colIDs[j]));
			}
			// Here cells is row-major: row 0's cells for every column, then row 1's. With 3 columns
			// and 2 rows, cell (row j, column i) is at 3*j+i.
			counter=cells.size()/colIDs.length;
			for(int i=0; i<colIDs.length; i++) 	
			{
				String column="";
				for(int j=0; j<counter; j++)
				{
					// ";" goes between cells only, so 2 rows give "x;y", and zero rows give "".
					if(j!=(counter-1))
						column=column+cells.get(colIDs.length*j+i)+";";
					else
						column=column+cells.get(colIDs.length*j+i);
				}
				results.put(colIDs[i], column);
		    }
		} 
		catch (Exception e) 
		{
		    // On error the map may hold only the columns built before the failure.
		    log.error(e.getMessage(), e);
		} 
		return(results);
	}
	
	/**
	 * Funkcja konwertująca wartości z Map@lt;String, Object&gt; poprzez połączenie wartości poszczególnych kolumn w wiersze (dodanie odpowiedniego separatora dla elementów wiersza). 
	 * 
	 * Przykładowo dla mapy postaci
	 * @code
	 * col1=Ala,Ola;1,2;Anna,Maria	
	 * col2=Kowalska,Nowak;Superman,Batman;Pawel,Wioletta
	 * col3=Dorota,Miroslaw;Jamnik,Kot;Miast,Kraków
	 * @endcode
	 * 
	 * funkcja zwróci wartość
	 * @code
	 * col1,col2,col3
	 * Ala,Kowalska,Dorota;1,Superman,Jamnik;Anna,Pawel,Miast
	 * Ola,Nowak,Miroslaw;2,Batman,Kot;Maria,Wioletta,Kraków
	 * @endcode
	 * 
	 * W tym przypadku, za pomocą tej funkcji można poprawnie utworzyć String służący 
	 * do wypełnia treścią listy wartości wybieranych jako ukryte pole listy.
	 * 
	 * @param contextMap Mapa kontekst Activiti
	 * @param colIDs Tablica identyfikatorów zmiennych procesowych znajdujących się w mapie kontekstu
	 * Activiti
	 * 	  
	 * @return Wynik działania funkcji konwersji - wierszy połączonych w String
	 * 
	 */
	@SuppressWarnings("unchecked")
	public static List<String> convertFromColumnsToRows(Map <String,Object> contextMap, String[] colIDs)
	{
		log.trace("************************* convertFromColumnsToRows(Map<String, Object>, String[]) ********************");
		List<String> results= new ArrayList<String>(); 
		try
		{
			contextMap=check(contextMap,colIDs);
			List<String> cells=new ArrayList<String>();
			int counter=0;
			for(int i=0; i<colIDs.length;i++) 
			{
				String[] tab=contextMap.get(colIDs[i]).toString().split(";",-1);
				for(int j=0; j<tab.length; j++)
					cells.add(tab[j]);
			}
			// Same column-major layout as convertFromMapToListOfMaps. Each output string joins one
			// row's cells with ";", for example "a0;b0". Blank rows are kept here, unlike in the
			// list conversion.
			counter=cells.size()/colIDs.length;
			for(int i=0; i<counter; i++) 	
			{
				String row="";
				for(int j=0; j<colIDs.length; j++)
				{
					if(j!=(colIDs.length-1))
						row=row+cells.get(counter*j+i)+";";
					else
						row=row+cells.get(counter*j+i);
				}
			
				results.add(row);
		    }
		} 
		catch (Exception e) 
		{
		    log.error(e.getMessage(), e);
		} 
		return(results);
	}
	/**
	 * Funkcja konwertująca wartości z Array of String&gt; poprzez połączenie wartości poszczególnych w kolumny (dodanie odpowiedniego separatora dla elementów kolumny). 
	 * 
	 * Przykładowo dla tablicy Array<String>
	 * @code
	 * row1= col1,col2,col3
	 * row2= Ala,Kowalska,Dorota;1,Superman,Jamnik;Anna,Pawel,Miast
	 * row3= Ola,Nowak,Miroslaw;2,Batman,Kot;Maria,Wioletta,Kraków
	 * @endcode
	 * 
	 * funkcja zwróci wartość
	 * @code
     * col1=Ala,Ola;1,2;Anna,Maria	
	 * col2=Kowalska,Nowak;Superman,Batman;Pawel,Wioletta
	 * col3=Dorota,Miroslaw;Jamnik,Kot;Miast,Kraków
	 * @endcode
	 * 
	 * W tym przypadku, za pomocą tej funkcji można poprawnie utworzyć Map&gt;String,Object&lt; służący 
	 * do wypełnia treścią listy wartości wybieranych.
	 * 
	 * @param rows Tablica wierszy,każdy wiersz jest połączeniem wartości poszczególnych elementów w kolumny (dodanie odpowiedniego separatora dla elementów kolumny)
	 *
	 * @param colIDs Tablica identyfikatorów zmiennych procesowych znajdujących się w mapie kontekstu
	 * Activiti
	 * 	  
	 * @return Wynik działania funkcji konwersji - kolumn połączonych w Map&gt;String,Object&lt;
	 * 
	 */
	public static Map <String,Object> convertFromRowsToColumns(List<String> rows, String[] colIDs)
	{
		log.trace("************************* convertFromRowsToColumns(List<String>, String[]) ********************");
		Map <String,Object> results= new HashMap<String,Object>(); 
		try
		{
			List<String> cells=new ArrayList<String>();			
			int counter=0;
			for(int i=0; i<rows.size();i++) 
			{
				// Each row string is split into its cells and appended, giving row-major order.
				// This assumes every row has colIDs.length cells; otherwise later cells shift into
				// the wrong columns.
				String[] tab=rows.get(i).split(";",-1);	
				for(int j=0; j<tab.length; j++)
					cells.add(tab[j]);
			}
			// counter is the row count. With 2 columns and 6 cells it is 3, and any leftover cells
			// beyond a full row are not read.
			counter=cells.size()/colIDs.length;
			for(int i=0; i<colIDs.length; i++) 	
			{
				String column="";
				for(int j=0; j<counter; j++)
				{
					if(j!=(counter-1))
						column=column+cells.get(colIDs.length*j+i)+";";
					else
						column=column+cells.get(colIDs.length*j+i);
				}
						
				results.put(colIDs[i], column);
		    }
		} 
		catch (Exception e) 
		{
		    log.error(e.getMessage(), e);
		} 
		return(results);
	}
	
	/**
	 * Funkcja wyszukuje duplikaty poprzez porownanie jednego warunku a nastepnie usuwa wyszukane wystapienia
	 * 
	 * @param contextMap Mapa kontekst Activiti
	 * @param colIDs Tablica identyfikatorów zmiennych procesowych znajdujących się w mapie kontekstu
	 * Activiti
	 * @param conditions Mapa warunków określająca kolumny na których funkcja ma przeprowadzić porównanie
	 * 
	 * @return Mapa zmiennych kontekstu z usuniętymi wystąpieniami, które spełniają conajmniej 1 warunek
	 */
	public static Map <String,Object> deleteRecordsAnyCondition(Map <String,Object> contextMap, String[] colIDs, Map<String, String> conditions)
	{
	    log.trace("************************* deleteRecordsAnyCondition(Map<String, Object>, String[], Map<String, String>) ********************");
		Map <String,Object> results= new HashMap<String,Object>(); 
		try
		{
			contextMap=check(contextMap,colIDs);
			List<Map<String,String>> records=new ArrayList<Map<String,String>>();
			records=convertFromMapToListOfMaps(contextMap, colIDs);
	    	
			int i=0;
			for(i=0; i<records.size();i++)
			for(int j=0; j< colIDs.length; j++)
			{
				boolean isDeleted = false;
				// Columns with no entry in conditions are skipped, so only the columns named in
				// conditions are compared.
				if(!records.isEmpty())
					if(conditions.get(colIDs[j])!=null)
					{
						// A condition value may list several alternatives separated by ";". The
						// row matches if its cell equals any of them, ignoring case.
						String[] tab=conditions.get(colIDs[j]).split(";",-1);
						for(int k=0; k<tab.length; k++)
							if(records.get(i).get(colIDs[j]).compareToIgnoreCase(tab[k])==0)
							{
								log.info("Usunieto element o indeksie " + i);
								records.remove(i);
								isDeleted = true;
								break;
							}
					}
				if(isDeleted)
				{
					// Setting i to -1 makes the outer loop's i++ restart the scan at row 0 after a
					// removal, because remove(i) shifts every later row down by one index.
					i = -1;
					// Leaves the column loop, so each row is removed at most once per scan.
					break;
				}
			}
			if(!records.isEmpty())
				results=convertFromListOfMapsToMap(records, colIDs);
			else
				results=convertFromListOfMapsToMap(null, colIDs);
		
		} 
		catch (Exception e) 
		{
		    log.error(e.getMessage(), e);
		} 
		return(results);
	}
	/**
	 * Funkcja wyszukuje duplikaty poprzez porownanie wszystkich warunkow a nastepnie usuwa wyszukane wystapienia
	 * 
	 * @param contextMap Mapa kontekst Activiti
	 * @param colIDs Tablica identyfikatorów zmiennych procesowych znajdujących się w mapie kontekstu
	 * Activiti
	 * @param conditions Mapa warunków okreslajaca kolumny na ktorych funkcja ma przeprowadzic porownanie
	 * 
	 * @return Mapa zmiennych kontekstu z usunietymi wystapienia, ktore spelniaja wszystkie warunki 
	 */
	@SuppressWarnings("unchecked")
	public static Map <String,Object>  deleteRecordsAllConditions(Map <String,Object> contextMap, String[] colIDs, Map<String, String> conditions)
	{
		log.trace("************************* deleteRecordsAllConditions(Map<String, Object>, String[], Map<String, String>) ********************");
		Map <String,Object> results= new HashMap<String,Object>(); 
		try
		{
			contextMap=check(contextMap,colIDs);
			List<Map<String,String>> records=new ArrayList<Map<String,String>>();
			records=convertFromMapToListOfMaps(contextMap, colIDs);
			int i=0;
			// A row counts as matching only when the number of matched columns equals
			// conditions.size(). Each column counts once because of the break below.
			int nrOfConditions=conditions.size();
			int fulfilled=0;
			for(i=0; i<records.size();i++)
			{
				fulfilled=0;
				for(int j=0; j< colIDs.length; j++)
				{
					
					if(!records.isEmpty())
						if(conditions.get(colIDs[j])!=null)
						{
							String[] tab=conditions.get(colIDs[j]).split(";",-1);
							for(int k=0; k<tab.length; k++)
								if(records.get(i).get(colIDs[j]).compareToIgnoreCase(tab[k])==0)
								{
									fulfilled++;
									break;
								}
						}
				}
				if(fulfilled==nrOfConditions)
				{
					log.info("Usunieto element o indeksie " + i);
					records.remove(i);
					// After a removal the scan restarts from row 0, since remove(i) shifted the
					// later rows down. The fulfilled count is reset at the top of the next pass.
					i = -1;
				}
					
			}
			if(!records.isEmpty())
				results=convertFromListOfMapsToMap(records, colIDs);
			else
				results=convertFromListOfMapsToMap(null, colIDs);
		
		} 
		catch (Exception e) 
		{
		    log.error(e.getMessage(), e);
		} 
		return(results);
	}
	/**
	 * Funkcja wyszukuje powtorzenia z co najmniej jednego warunku ze wszystkich warunkow
	 * 
	 * @param contextMap Mapa kontekst Activiti
	 * @param colIDs Tablica identyfikatorów zmiennych procesowych znajdujących się w mapie kontekstu
	 * Activiti
	 * @param conditions Mapa warunków okreslajaca kolumny na ktorych funkcja ma przeprowadzic porownanie
	 * 
	 * @return Mapa wyszukanych zmiennych kontekstu ze powtorzen kolumn co najmniej jednego warunku
	 */
	@SuppressWarnings("unchecked")
	public static Map <String,Object> findRecordsAnyCondition(Map <String,Object> contextMap, String[] colIDs, Map<String, String> conditions)
	{
		log.trace("************************* findRecordsAnyCondition(Map<String, Object>, String[], Map<String, String>) ********************");
		Map <String,Object> results= new HashMap<String,Object>(); 
		try
		{
			contextMap=check(contextMap,colIDs);
			List<Map<String,String>> records=new ArrayList<Map<String,String>>();
			records=convertFromMapToListOfMaps(contextMap, colIDs);
			List<Map<String,String>> found=new ArrayList<Map<String,String>>();
			
			for(int i=0; i<records.size();i++)
			{
				for(int j=0; j<colIDs.length; j++)
				{
					boolean isFound = false;
					if(!records.isEmpty())
					{
						if(conditions.get(colIDs[j])!=null)
						{
							String[] tab=conditions.get(colIDs[j]).split(";",-1);
							for(int k=0; k<tab.length; k++)
								if(records.get(i).get(colIDs[j]).compareToIgnoreCase(tab[k])==0)
								{
									log.info("Znaleziono " + (found.size() + 1) + " element");
									found.add(records.get(i));
									isFound = true;
									break;
								}
						}
					}
					if(isFound)
						break;
				}
			}
			if(!found.isEmpty())
				results=convertFromListOfMapsToMap(found, colIDs);
			else
				results=convertFromListOfMapsToMap(null, colIDs);
	
		} 
		catch (Exception e) 
		{
		    log.error(e.getMessage(), e);
		} 
		return(results);
	}
	/**
	 * Funkcja wyszukuje powtorzenia ze wszystkich warunkow
	 * 
	 * @param contextMap Mapa kontekst Activiti
	 * @param colIDs Tablica identyfikatorów zmiennych procesowych znajdujących się w mapie kontekstu
	 * Activiti
	 * @param conditions Mapa warunków okreslajaca kolumny na ktorych funkcja ma przeprowadzic porownanie
	 * 
	 * @return Mapa wyszukanych zmiennych kontekstu ze wszyskimi powtorzonymi kolumnami na wszystkie warunkow
	 */
	@SuppressWarnings("unchecked")
	public static Map <String,Object> findRecordsAllConditions(Map <String,Object> contextMap, String[] colIDs, Map<String, String> conditions)
	{
		log.trace("************************* findRecordsAllConditions(Map<String, Object>, String[], Map<String, String>) ********************");
		Map <String,Object> results= new HashMap<String,Object>(); 
		try
		{
			contextMap=check(contextMap,colIDs);
			List<Map<String,String>> records=new ArrayList<Map<String,String>>();
			records=convertFromMapToListOfMaps(contextMap, colIDs);
			List<Map<String,String>> found=new ArrayList<Map<String,String>>();
			// A column adds at most one to fulfilled, even if several ";"-separated
			// alternatives match its cell.
			int nrOfConditions=conditions.size();
			int fulfilled=0;
			for(int i=0; i<records.size();i++)
			{
				fulfilled=0;
				for(int j=0; j<colIDs.length; j++)
				{
					
					if(!records.isEmpty())
						if(conditions.get(colIDs[j])!=null)
						{
							String[] tab=conditions.get(colIDs[j]).split(";",-1);
							for(int k=0; k<tab.length; k++)
								if(records.get(i).get(colIDs[j]).compareToIgnoreCase(tab[k])==0)
								{
									fulfilled++;
									break;
								}
						}
				}
				// Rows whose match count equals the number of conditions are collected. The
				// matched rows keep their original order.
				if(fulfilled==nrOfConditions)
				{
					log.info("Znaleziono " + (found.size() + 1) + " element");
					found.add(records.get(i));
				}
			}
			if(!found.isEmpty())
				results=convertFromListOfMapsToMap(found, colIDs);
			else
				results=convertFromListOfMapsToMap(null, colIDs);
		
		} 
		catch (Exception e) 
		{
		    log.error(e.getMessage(), e);
		} 
		return(results);
	}
	/**
	 * Dodanie nowego wystapienia do istniejacych wystapien
	 * 
	 * @param contextMap Mapa kontekst Activiti
	 * @param colIDs Tablica identyfikatorów zmiennych procesowych znajdujących się w mapie kontekstu
	 * Activiti
	 * @param toAdd Mapa wybranych kolumn z odpowiednimi wierszami do dodania
	 * 
	 * @return Zaktualizowana Mapa zmiennych kontekstu z dodanymi nowymi wystąpieniami 
	 */
	@SuppressWarnings("unchecked")
	public static Map <String,Object> addRecords(Map <String,Object> contextMap, String[] colIDs, Map<String, String> toAdd)
	{
		log.trace("************************* addRecords(Map<String, Object>, String[], Map<String, String>) ********************");
		Map <String,Object> results= new HashMap<String,Object>(); 
		try
		{
			contextMap=check(contextMap,colIDs);
			List<Map<String,String>> records=new ArrayList<Map<String,String>>();
			records=convertFromMapToListOfMaps(contextMap, colIDs);
			List<String> row=new ArrayList<String>();
			int max=0;
			for(int i=0; i<colIDs.length; i++)
			{
				// Each entry of toAdd is a ";"-joined column of new cells. Every colID needs an
				// entry, or the cast and split fail and the empty results map is returned.
				String[] tab=toAdd.get(colIDs[i]).split(";",-1);
				if(max < tab.length)  
					max=tab.length;
			}
			for(int i=0; i<colIDs.length; i++)
			{
				String[] tab=toAdd.get(colIDs[i]).split(";",-1);
				for(int j=0; j< tab.length; j++)
					row.add(tab[j]);
				// Shorter columns are padded with "" up to max, so row is column-major with max
				// cells per column. With max=2 and 3 columns, row.size() is 6.
				if(tab.length!=max)
				{
					for(int k=0; k< (max-tab.length);k++)
						row.add("");
				}
			}
			for(int i=0; i<(row.size()/colIDs.length);i++)
			{
				Map<String,String> adder=new HashMap<String,String>();
				for(int j=0; j<colIDs.length; j++)
					adder.put(colIDs[j], row.get(((row.size()/colIDs.length)*j)+i));	
				log.info("Dodano nowy element");
				records.add(adder);
			}
			if(!records.isEmpty())
				results=convertFromListOfMapsToMap(records, colIDs);
			else
				results=convertFromListOfMapsToMap(null, colIDs);
		
		} 
		catch (Exception e) 
		{
		    log.error(e.getMessage(), e);
		} 
		return(results);
	}
	/**
	 * Funkcja wyszukuje conajmniej 1 warunek i aktualizuje znalezione kolumny na nowe zostawiajac pozostale nie zmienione
	 * 
	 * @param contextMap Mapa zmiennych kontekstu jaką operuje wyrażenie
	 * @param colIDs Mapa zawierająca listę wybranych zmiennych procesowych biorących udział 
	 * w wyrażeniu.
	 * @param conditions Mapa warunków okreslajaca kolumny na ktorych funkcja ma przeprowadzic 
	 * porownanie
	 * @param toUpdate Mapa zaktualizowanych kolumn wraz z ich nowymi Stringami
	 * 
	 * @return Zaktualizowana Mapa zmiennych kontekstu po przeprowadzonym wyrażeniu
	 */
	public static Map <String,Object> updateRecordsAnyCondition(Map <String,Object> contextMap, String[] colIDs, Map<String, String> conditions, Map<String, String> toUpdate)
	{
		log.trace("************************* updateRecordsAnyCondition(Map<String, Object>, String[], Map<String, String>, Map<String, String>) ********************");
		Map <String,Object> results= new HashMap<String,Object>(); 
		try
		{
			contextMap =check(contextMap,colIDs);
			Map <String,Object> help=new HashMap<String,Object>(); 
			// The round trip normalizes the columns and drops rows with every cell blank before
			// the update, so row indices below refer to that filtered table.
			help=convertFromListOfMapsToMap(convertFromMapToListOfMaps(contextMap, colIDs), colIDs);
			results=help;
			List<Map<String,String>> updater=new ArrayList<Map<String,String>>();
			updater=convertFromMapToListOfMaps(help, colIDs);
			for(int i=0; i<updater.size(); i++)
			{
			    Map<String, String> dane = new HashMap<String, String>();
			    // The row is copied into dane before changes, while the condition test reads the
			    // unchanged row from updater.
			    dane.putAll(updater.get(i));
			    
				int j=0;
				while(j<colIDs.length)
				{
					boolean isFound = false;
					if(!dane.isEmpty())
					{
						if(conditions.get(colIDs[j])!=null)
						{
							String[] tab=conditions.get(colIDs[j]).split(";",-1);
							for(int k=0; k<tab.length; k++)
								if(updater.get(i).get(colIDs[j]).compareToIgnoreCase(tab[k])==0)
								{
									isFound = true;
								}
						}
					}
					
					//w tym miejscu znaleziono warunek
					if(isFound)
					{
					    // Every column with an entry in toUpdate gets the new value, whether or
					    // not it was a condition column.
					    for(int k=0; k< colIDs.length; k++)
		                {
		                    if(!dane.isEmpty())
		                    {
		                        if(toUpdate.get(colIDs[k])!=null)
		                        {
		                            log.info("Uaktualniono element o indeksie " + i);
		                            dane.put(colIDs[k], toUpdate.get(colIDs[k]));
		                        }
		                    }
		                }
						// The first matching condition column triggers the update; the remaining
						// columns are not checked.
						break;
					}
					else
						//pobieranie kolejnej kolumny
						j++;
				}
				
				updater.set(i,dane);
			}
			help=convertFromListOfMapsToMap(updater, colIDs);
			// putAll keeps any keys of the normalized map that are not rewritten here.
			results.putAll(help);
		
		} 
		catch (Exception e) 
		{
		    log.error(e.getMessage(), e);
		} 
		return(results);
	}
	/**
	 * Funkcja wyszukuje wszystkie warunki i aktualizuje znalezione kolumny na nowe zostawiajac pozostale nie zmienione
	 * 
	 * @param contextMap Mapa zmiennych kontekstu jaką operuje wyrażenie
	 * @param colIDs Mapa zawierająca listę wybranych zmiennych procesowych biorących udział 
	 * w wyrażeniu.
	 * @param conditions Mapa warunków okreslajaca kolumny na ktorych funkcja ma przeprowadzic 
	 * porownanie
	 * @param toUpdate Mapa zaktualizowanych kolumn wraz z ich nowymi Stringami
	 * 
	 * @return Zaktualizowana Mapa zmiennych kontekstu po przeprowadzonym wyrażeniu
	 */
	@SuppressWarnings("unchecked")
	public static Map <String,Object>  updateRecordsAllConditions(Map <String,Object> contextMap, String[] colIDs, Map<String, String> conditions, Map<String, String> toUpdate)
	{
		log.trace("************************* updateRecordsAllConditions(Map<String, Object>, String[], Map<String, String>, Map<String, String>) ********************");
		Map <String,Object> results= new HashMap<String,Object>(); 
		try
		{
			contextMap=check(contextMap,colIDs);
			Map <String,Object> help=new HashMap<String,Object>(); 
			help=convertFromListOfMapsToMap(convertFromMapToListOfMaps(contextMap , colIDs), colIDs);
			results=help;
			List<Map<String,String>> updater=new ArrayList<Map<String,String>>();
			updater=convertFromMapToListOfMaps(help, colIDs);
			int nrOfConditions=conditions.size();
			int fulfilled=0;
			for(int i=0; i<updater.size(); i++)
			{
			    Map<String, String> dane = new HashMap<String, String>();
			    dane.putAll(updater.get(i));
			    fulfilled=0;
				for(int j=0; j<colIDs.length; j++)
				{
					
					if(!dane.isEmpty())
						if(conditions.get(colIDs[j])!=null)
						{
							String[] tab=conditions.get(colIDs[j]).split(";",-1);
							for(int k=0; k<tab.length; k++)
								if(updater.get(i).get(colIDs[j]).compareToIgnoreCase(tab[k])==0)
								{
									fulfilled++;
									break;
								}
						}
				}
				// If conditions is empty, nrOfConditions is 0 and every row matches, so every row
				// is updated.
				if(fulfilled==nrOfConditions)
				{
				    for(int k=0; k< colIDs.length; k++)
                    {
                        if(!dane.isEmpty())
                            if(toUpdate.get(colIDs[k])!=null)
                            {
                                log.info("Uaktualniono element o indeksie " + i);
                                dane.put(colIDs[k], toUpdate.get(colIDs[k]));
                            }
                    }
				}
				
				updater.set(i, dane);
			}
			help=convertFromListOfMapsToMap(updater, colIDs);
			results.putAll(help);
		
		} 
		catch (Exception e) 
		{
		    log.error(e.getMessage(), e);
		} 
		return(results);
	}
	
	/**
	 * Metoda sprawdzająca, czy wszystkie kolumny w mapie mają tę samą maksymalną liczbę elementów. 
	 * W przypadku gdy dana taka nie istnieje, uzupełnia ją pustymi elementami, aby wszystkie kolumny
	 * miały tą samą liczbę elementów. Danymi pierwotnymi są dane pierwotne przekonwertowane na tablicę 
	 * typu String
	 * @param map Połączenie identyfikatorów zmiennych procesowych (String) i ich wartości (Object). 
	 * @param colIDs Tablica identyfikatorów zmiennych procesowych znajdujących się w mapie kontekstu
	 * Activiti
	 * @return Skorygowana mapa kontekstu Activiti 
	 */
	public static Map<String, Object> check(Map <String,Object> map, String[] colIDs)
	{
		try
		{
			int maxElementsCount = getMaxElementsCount(map, colIDs);
			
			//Sprawdzanie czy pozostałe kolumny mają tą samą liczbę elementów
			//Jeżeli nie pododawanie elementów aby liczba ta była taka sama
			for (int i=0; i < colIDs.length; i++)
			{
				String currentColumnId = colIDs[i];
				int counter = getElementsCount(map, currentColumnId);
				// Pads a column until it splits into maxElementsCount cells. For example, "a" with
				// max 3 becomes "a;;".
				while(counter < maxElementsCount)
				{
					// A column that is missing or null counts 0 and is first set to "", which
					// already splits into one cell. Later passes then append ";".
					if(counter > 0)
						map.put(currentColumnId, map.get(currentColumnId) + ";");	
					else
						map.put(currentColumnId, "");	
					counter++;
				}
			}
		}
		catch
		(Exception e)
		{
			// On failure the map is returned as it was at that point, possibly partly padded.
			log.error(e.getMessage(), e);
		}
		return map;
	}
	
	/**
	 * Metoda zwracająca maksymalną liczbę elementów w kolumnie
	 * @param map Połączenie identyfikatorów zmiennych procesowych (String) i ich wartości (Object). 
	 * @param colIDs Tablica identyfikatorów zmiennych procesowych znajdujących się w mapie kontekstu
	 * Activiti
	 * @return Maksymalna liczba elementów w kolumnie
	 */
	public static int getMaxElementsCount(Map<String, Object> map, String[] colIDs)
	{
		// Returns 0 when colIDs is empty or none of the columns are present.
		int max = 0;
		for (int i=0; i<colIDs.length; i++)
		{
			int elementsCount = getElementsCount(map, colIDs[i]);
			if(max < elementsCount)
				max = elementsCount;
		}
		return max;
	}
	
	/**
	 * Metoda zwracająca liczbę elementów w kolumnie
	 * @param map Połączenie identyfikatorów zmiennych procesowych (String) i ich wartości (Object). 
	 * @param colId Identyfikator zmiennej procesowej znajdującej się w mapie kontekstu
	 * Activiti
	 * @return Liczba elementów w kolumnie
	 */
	public static int getElementsCount(Map<String, Object> map, String colId)
	{
		// A present, non-null value always counts at least 1, because "" split with -1 gives one
		// empty cell. A value of "a;b;" counts 3.
		if(map.containsKey(colId) && map.get(colId) != null)
		{
			String columnContent = map.get(colId).toString();
			String[] rows=columnContent.split(";",-1);
			return rows.length;
		}
		else
		{
			return 0;
		}
	}
}
