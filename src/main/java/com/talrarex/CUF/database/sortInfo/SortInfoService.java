/*
 * Thin service over a SortInfoDao given through the constructor or setter. get, saveOrUpadte and
 * delete pass straight to the DAO. getAllForActivity builds a detached criteria matching both
 * activity and process ids and then hands the search to the DAO.
 */
package com.talrarex.CUF.database.sortInfo;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class SortInfoService {

	private static Logger log = Logger.getLogger(SortInfoService.class);
	
	private SortInfoDao dao;
	
	public SortInfoDao getDao() {
		return dao;
	}

	public void setDao(SortInfoDao dao) {
		this.dao = dao;
	}

	public SortInfoService(SortInfoDao dao)
	{
		this.dao = dao;
	}
	
	
	public SortInfo get( String activityId, String processId, String tableId, String userId) throws Exception
	{
		return dao.get( activityId, processId, tableId, userId);
	}
	
	public void saveOrUpadte(SortInfo si) throws Exception
	{
		dao.saveOrUpadte(si);
	}
	
	public void delete(SortInfo si) throws Exception
	{
		dao.delete(si);
	}
	
	public List<SortInfo> getAllForActivity(String activityId, String processId) throws Exception
	{
		log.trace("*****getAllForActivity*********");
		log.trace("activityId: " + activityId);
		log.trace("processId: " + processId);
		// The two restrictions are ANDed, so only records whose activityId and processId both
		// equal the arguments come back, through the unpaged findByCriteria overload.
		DetachedCriteria dc = DetachedCriteria.forClass(SortInfo.class);
		dc.add(Restrictions.eq("activityId", activityId));
		dc.add(Restrictions.eq("processId", processId));
		return dao.findByCriteria(dc);
		
	}

	
	
}
