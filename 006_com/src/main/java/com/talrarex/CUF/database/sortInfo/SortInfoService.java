package com.talrarex.CUF.database.sortInfo;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

/**
 * Thin pass-through to a SortInfoDao. The dao must be set, by constructor or setter, before any
 * call, or the call throws NullPointerException.
 */
public class SortInfoService {

	private static Logger log = Logger.getLogger(SortInfoService.class);
	
	private SortInfoDao dao;
	
	public SortInfoDao getDao() {
		return dao;
	}

	public void setDao(SortInfoDao dao) {
		this.dao = dao;
	}

	public SortInfoService(SortInfoDao dao) {
		super();
		this.dao = dao;
	}

	/**
	 * Metoda szukajaca obiektu SortInfo wg nastepujacych parametrow
	 * @param activityId String id w konfiguracji bpm
	 * @param processId String id instancji procesu
	 * @param tableId String id tabeli
	 * @param userId String id uzytkownika dla ktorego pobrac ustawienia
	 * @throws Exception
	 */
	public SortInfo get(String activityId, String processId, String tableId, String userId) throws Exception {
		return dao.get(activityId, processId, tableId, userId);
	}
	
	/**
	 * Metoda zapisujaca lub aktualizujaca obiekt SortInfo
	 * @param si
	 * @throws Exception
	 */
	public void saveOrUpadte(SortInfo si) throws Exception {
		dao.saveOrUpadte(si);
	}
	
	/**
	 * Metoda usuwajaca obiekt SortInfo
	 * @param si
	 * @throws Exception
	 */
	public void delete(SortInfo si) throws Exception {
		dao.delete(si);
	}
	
	/**
	 * Metoda zwraca wszystkie obiekty SortInfo dla danego zadania i procesu
	 * @param activityId String id w konfiguracji bpm
	 * @param processId String id instancji procesu
	 * @throws Exception
	 */
	public List<SortInfo> getAllForActivity(String activityId, String processId) throws Exception {
		
		log.trace("*****getAllForActivity*********");
		log.trace("activityId: " + activityId);
		log.trace("processId: " + processId);
		
		// Unlike get, this method does no blank check on the two ids. The result covers every
		// table and user of this activity and process, with no paging.
		DetachedCriteria dc = DetachedCriteria.forClass(SortInfo.class);
		dc.add(Restrictions.eq("activityId", activityId));
		dc.add(Restrictions.eq("processId", processId));
		
		return dao.findByCriteria(dc);
	}
}
