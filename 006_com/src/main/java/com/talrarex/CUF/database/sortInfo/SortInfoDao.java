package com.talrarex.CUF.database.sortInfo;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Interfejs dao dla obiektow SortInfo.
 */
public interface SortInfoDao {
 
	/**
	 * Metoda szukajaca obiektu SortInfo wg nastepujacych parametrow
	 * @param activityId String id w konfiguracji bpm
	 * @param processId String id instancji procesu
	 * @param tableId String id tabeli
	 * @param userId Stringid uzytkownika dla którego szukamy
	 * @throws Exception
	 */
	public SortInfo get(String activityId, String processId, String tableId, String userId) throws Exception;
	
	/**
	 * Metoda zapisujaca lub aktualizujaca obiekt SortInfo
	 * @param si
	 * @throws Exception
	 */
	public void saveOrUpadte(SortInfo si) throws Exception;
	
	/**
	 * Metoda usuwajaca obiekt SortInfo
	 * @param si
	 * @throws Exception
	 */
	public void delete(SortInfo si) throws Exception;
	
	/**
	 * Metoda wg podanych kryteriow zwraca obiekty SortInfo
	 * @param dc
	 * @throws Exception
	 */
	public List<SortInfo> findByCriteria(DetachedCriteria dc) throws Exception;
	
	
	/**
	 * Metoda wg podanych kryteriow zwraca obiekty SortInfo ze zdefiniowanym polozeniem pierwszego obiektu (start) 
	 * i liczba wszystkich elementów do wyciagniecia (limit)
	 * @param dc
	 * @param start
	 * @param limit
	 * @throws Exception
	 */
	public List<SortInfo> findByCriteria(DetachedCriteria dc, Integer start, Integer limit) throws Exception;  
	

}
