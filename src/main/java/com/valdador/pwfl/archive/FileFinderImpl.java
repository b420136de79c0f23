/*
 * Finds stored files (WfFile) and their version records. One group of methods searches a document
 * class's index table with native SQL built from a map of index id to value, optionally paged and
 * counted. Another uses Hibernate criteria to list the files attached to a process, its last
 * activity, a given activity or its open activities, keeping only the newest version of each file.
 * The criteria methods share the same sorting rules and fetch-mode handling and run through the
 * inherited finder.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.FileSorter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.support.BaseDao;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.workflow.activity.Activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("fileFinder")
@Transactional
public class FileFinderImpl extends BaseFinderImpl<WfFile, Long, WfFileDao> implements FileFinder {
	/**
	 * The logger is registered under the FileService class, so the SQL logged by buildIdxQuery
	 * appears under that category.
	 */
	private static Logger log = Logger.getLogger(FileService.class);
	
	@Autowired
	private DocumentClassService dcs;
	
	@Autowired
	private WfFileVersionDao fvDao;
	
	@Autowired
	private QueryExecutor ct;
	
	@Autowired
	public void setDao(WfFileDao dao) {
		this.dao = dao;
	}
	
	@Override
	public List<WfFile> findByIndexes(Map<Long, Object> indexes, Long docClassId) {
		return findByIndexes(indexes, docClassId, null, null);
	}
	
	/**
	 * Runs two queries built from the same index map: the page of files, and a count over all
	 * matches that ignores start and limit, so total can exceed the list size.
	 */
	public CountedResult<WfFile> findByIndexesCounted(Map<Long, Object> indexes, Long docClassId, Integer start, Integer limit) {
		List<WfFile> files = findByIndexes(indexes, docClassId, start, limit);
		Long total = countByIndexes(indexes, docClassId);
		return new CountedResult<WfFile>(total.longValue(), files);
	}

	public List<WfFile> findByIndexes(Map<Long, Object> indexes, Long docClassId, Integer start, Integer limit) {
		SQLQuery sql = buildIdxQuery(indexes, docClassId, start, limit, false);
		return sql.list();
	}
	
	private SQLQuery buildIdxQuery(Map<Long, Object> indexes, Long docClassId, Integer start, Integer limit, boolean count) {
		// A null map is treated as an empty one, so no index criteria reach the where builder or
		// the parameter binding.
		if (indexes == null) {
			indexes = new HashMap<Long, Object>();
		}
		// The class is loaded with its index definitions so each index id can be mapped to its
		// type for parameter binding below.
		DocumentClass dc = dcs.get(docClassId, "indexes");
		Map<Long, IndexType> indexTypes = DocumentIndexQueryUtils.getIndexTypeMap(dc.getIndexes());
		String where = DocumentIndexQueryUtils.buildIdxWhereQuery(indexes);
		
		StringBuilder sb = new StringBuilder("select ");
		if (count)
			sb.append("count(*) as count "); 
		else
			sb.append("* ");
		// Joins files to the class's own index table by fileid; the table name is built from the
		// class id, as pm_idx0003 for class 3.
		sb.append("from pm_files join pm_idx000");
		sb.append(docClassId); 
		sb.append(" idx on idx.fileid=pm_files.id ");
		if (StringUtils.isNotBlank(where)) {
			sb.append("where ");
			sb.append(where);	
		}
		
		String query = sb.toString();
		
		log.debug(query);
		
		SQLQuery sql = ct.createSQLQuery(query);
		
		// Paging and entity mapping apply only to the list query; the count query returns one
		// scalar Long under the alias count.
		if (!count) {
			if (start != null) {
				sql.setFirstResult(start);
			}
			if (limit != null) {
				sql.setMaxResults(limit);
			}
			
			sql.addEntity(WfFile.class);		
		} else {
			sql.addScalar("count", StandardBasicTypes.LONG);
		}
		
		// Parameters are bound after the SQL text is fixed, from the same map and the index types,
		// so the names in the where string and the bound values stay matched.
		DocumentIndexQueryUtils.setIdxParams(sql, indexes, indexTypes);
		
		return sql;
	}
	
	private long countByIndexes(Map<Long, Object> indexes, Long docClassId) {
		SQLQuery sql = buildIdxQuery(indexes, docClassId, null, null, true);
		return (Long) sql.uniqueResult();
	}

	public CountedResult<WfFile> findByDocumentClassName(String documentClassName, Integer start, Integer limit) {
		DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
		dc.createAlias("documentClass", "documentClass");
		dc.add(Restrictions.eq("documentClass.name", documentClassName));
		
		return getCountedResult(dc, null, start, limit);
	}	
	
	@Override
	public WfFileVersion getVersionForFile(Long fileId) {
		DetachedCriteria dc = DetachedCriteria.forClass(WfFileVersion.class);
	    dc.add(Restrictions.eq("file.id", fileId));
	    List<WfFileVersion> versions = fvDao.findByCriteria(dc);
	    if (versions.isEmpty()) {
	      return null;
	    }
	    return versions.get(0);
	}
	
	@Override
	public WfFileVersion getFileVersion(Long id) {
		return fvDao.get(id);
	}
	
	@Override
	public List<WfFile> getDocumentsFromProcess(String processId, String... fetchMode) {
		return getDocumentsFromProcess(processId, null, fetchMode);
	}
	
	public List<WfFile> getDocumentsFromProcess(String processId, FileSorter sorter, String... fetchMode) {
		Activity act = FinderFactory.getActivityFinder().findLastActivity(processId);
		DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
		// Joining activityDocuments can return a file once per attachment row; this transformer
		// collapses those repeats to one WfFile each.
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		buildOrder(dc, sorter);
		dc.createAlias("activityDocuments", "activityDocuments");
		dc.createAlias("activityDocuments.process", "process");
		dc.add(Restrictions.eq("process.processId", processId));
		// When the process has a last activity, only files attached to that activity or attached
		// with no activity pass; when none is found, every file attached to the process is kept.
		if (act != null) {
			dc.createAlias("activityDocuments.activity", "activity", JoinType.LEFT_OUTER_JOIN);
			Disjunction or = Restrictions.disjunction();
			or.add(Restrictions.eq("activity.activityId", act.getActivityId()));
			or.add(Restrictions.isNull("activity.activityId"));
			dc.add(or);
		}
		
		dc.createAlias("version", "version", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("version.file", "version.file", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("version.newestFile", "version.newestFile", JoinType.LEFT_OUTER_JOIN);
		// Keeps only files that are the newest in their version chain; a file without a version
		// row has nulls on both sides, and SQL never treats null = null as true, so it is left
		// out.
		dc.add(Restrictions.eqProperty("version.file.id", "version.newestFile.id"));
		
		// Each listed association path is fetched eagerly in the same SQL join.
		for (String fm : fetchMode)
			dc.setFetchMode(fm, FetchMode.JOIN);
		
		return findByCriteria(dc);
	}
	
	public List<WfFile> getDocumentsFromOpenedActivities(String processId, FileSorter sorter, String... fetchMode) {
		DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		buildOrder(dc, sorter);
		dc.createAlias("activityDocuments", "activityDocuments");
		dc.createAlias("activityDocuments.process", "process");
		dc.add(Restrictions.eq("process.processId", processId));
		dc.createAlias("activityDocuments.activity", "activity");
		dc.createAlias("activityDocuments.activity.activityState", "activityState");
		// Matches any activity state name that begins with open.
		dc.add(Restrictions.like("activityState.name", "open%"));
		
		dc.createAlias("version", "version", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("version.file", "version.file", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("version.newestFile", "version.newestFile", JoinType.LEFT_OUTER_JOIN);
		dc.add(Restrictions.eqProperty("version.file.id", "version.newestFile.id"));
		
		for (String fm : fetchMode)
			dc.setFetchMode(fm, FetchMode.JOIN);
		
		return findByCriteria(dc);
	}
	
	@Override
	public List<WfFile> getDocumentsFromOpenedActivities(String processId, String... fetchMode) {
		return getDocumentsFromOpenedActivities(processId, null, fetchMode);
	}
	
	private void buildOrder(DetachedCriteria dc, FileSorter sorter) {
		// No sorter means the default sort property in descending order; the attach-to-process
		// sorter sorts ascending, breaking ties by attachment row id; any other sorter sorts
		// descending on its property.
		if (sorter == null) {
			dc.addOrder(Order.desc(FileSorter.DEFAULT_FILE_SORTER.getValue()));
		} else if (sorter == FileSorter.ATTACH_TO_PROCESS_DATE_SORTER) {
			dc.addOrder(Order.asc(sorter.getValue()));
			dc.addOrder(Order.asc("activityDocuments.id"));
		} else {
			dc.addOrder(Order.desc(sorter.getValue()));
		}
	}

	@Override
	public List<WfFile> getDocumentsFromActivity(String processId, String activityId, String... fetchMode) {
		return getDocumentsFromActivity(processId, activityId, null, fetchMode);
	}
	
	public List<WfFile> getDocumentsFromActivity(String processId, String activityId, FileSorter sorter, String... fetchMode) {
		DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		// Same ordering rules as buildOrder, written inline.
		if (sorter == null) {
			dc.addOrder(Order.desc(FileSorter.DEFAULT_FILE_SORTER.getValue()));
		} else if (sorter == FileSorter.ATTACH_TO_PROCESS_DATE_SORTER) {
			dc.addOrder(Order.asc(sorter.getValue()));
			dc.addOrder(Order.asc("activityDocuments.id"));
		} else {
			dc.addOrder(Order.desc(sorter.getValue()));
		}
		dc.createAlias("activityDocuments", "activityDocuments");
		dc.createAlias("activityDocuments.process", "process");
		dc.add(Restrictions.eq("process.processId", processId));
		
		// A left join, so attachments made at process level with no activity still match through
		// the isNull branch.
		dc.createAlias("activityDocuments.activity", "activity", JoinType.LEFT_OUTER_JOIN);
		Disjunction or = Restrictions.disjunction();
		or.add(Restrictions.eq("activity.activityId", activityId));
		or.add(Restrictions.isNull("activity.activityId"));
		dc.add(or);
		
		dc.createAlias("version", "version", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("version.file", "version.file", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("version.newestFile", "version.newestFile", JoinType.LEFT_OUTER_JOIN);
		dc.add(Restrictions.eqProperty("version.file.id", "version.newestFile.id"));
		
		for (String fm : fetchMode)
			dc.setFetchMode(fm, FetchMode.JOIN);
		
		return findByCriteria(dc);
	}

	@Override
	public WfFile findByGuid(UUID guid) {
		DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
		dc.add(Restrictions.eq("guid", guid));
		List<WfFile> files = findByCriteria(dc);
		// Returns the first file with this guid, or null when there is none.
		return files.isEmpty() ? null : files.get(0);
	}
}
