/*
 * Declares the persistence operations for SortInfo records: lookup by activity, process, table and
 * user ids, save or update, delete, and Hibernate criteria searches with optional paging.
 */
package com.talrarex.CUF.database.sortInfo;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

public interface SortInfoDao {
	
	public SortInfo get( String activityId, String processId, String tableId, String userId) throws Exception;
	
	public void saveOrUpadte(SortInfo si)  throws Exception;
	
	public void delete(SortInfo si)  throws Exception;

	public List<SortInfo> findByCriteria(DetachedCriteria dc) throws Exception;
	
	public List<SortInfo> findByCriteria(DetachedCriteria dc, Integer start, Integer limit) throws Exception;

}
