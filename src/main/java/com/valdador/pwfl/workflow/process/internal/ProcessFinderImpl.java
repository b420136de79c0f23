/*
 * Finds workflow processes by the values in a per-type index table, named pm_idx_ followed by the
 * process definition id and joined to the processes table. The public findByIndexes overloads turn
 * either filter lists or a column-to-value map into one private search. That search checks columns
 * against the type's index definitions, builds native SQL through SQLBuilder and maps rows back to
 * processes with ProcessTransformer. Paged searches first fetch one page of distinct process ids
 * and restrict the main query to them. They then count all matches without that restriction. Other
 * lookups use Hibernate criteria on the process or activity entities.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.IndexType;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessDao;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessIndex;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.exception.IndexTypeNotSupportedException;
import com.valdador.pwfl.workflow.process.search.IndexFilter;
import com.valdador.pwfl.workflow.process.search.SimpleIndexFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("processFinder")
@Transactional
public class ProcessFinderImpl extends BaseFinderImpl<Process, Long, ProcessDao> implements ProcessFinder {

	/**
	 * The index table for a definition is this prefix plus its id, e.g. pm_idx_invoice.
	 */
	private final String processIndexTablePrefix = "pm_idx_";

	private static final Logger log = LoggerFactory.getLogger(ProcessFinderImpl.class);

	@Autowired
	private QueryExecutor qe;

	@Autowired
	private ActivityFinder af;

	@Autowired
	private ProcessDao processDao;

    @Autowired
    private ProcessService ps;

	public ProcessFinderImpl() {
		// Assigns the inherited type field to ProcessEntity, the mapped class, rather than the
		// Process interface.
		type = ProcessEntity.class;
	}

	public List<Process> findByIndexes(String processDefId, List<IndexFilter> indexFilters,
			String... joins) {
		// The list overloads pass count false, so the private search returns a plain list and the
		// cast holds; the paged overloads pass true and receive a CountedResult.
		return (List<Process>) findByIndexes(processDefId, indexFilters, null, null, null, false, joins);
	}

	public List<Process> findByIndexes(String processDefId, List<IndexFilter> indexFilters, List<Sorter> sorters,
			String... joins) {
		return (List<Process>) findByIndexes(processDefId, indexFilters, sorters, null, null, false, joins);
	}

	public CountedResult<Process> findByIndexes(String processDefId, List<IndexFilter> indexFilters, List<Sorter> sorters,
			Integer start, Integer limit, String... joins) {
		return (CountedResult<Process>) findByIndexes(processDefId, indexFilters, sorters, start, limit, true, joins);
	}

	public List<Process> findByIndexes(String processDefId, Map<String, Object> indexes,
			String... joins) {
		// Each map entry becomes one equality filter through buildFilters.
		return (List<Process>) findByIndexes(processDefId, buildFilters(indexes), null, null, null, false, joins);
	}

	public List<Process> findByIndexes(String processDefId, Map<String, Object> indexes, List<Sorter> sorters, String... joins) {
		return (List<Process>) findByIndexes(processDefId, buildFilters(indexes), sorters, null, null, false, joins);
	}

	public CountedResult<Process> findByIndexes(String processDefId, Map<String, Object> indexes, List<Sorter> sorters,
			Integer start, Integer limit, String... joins) {
		return (CountedResult<Process>) findByIndexes(processDefId, buildFilters(indexes), sorters, start, limit, true, joins);
	}

	@Override
	public List<String> findProcessIdsByIndexes(String processDefId, Map<String, Object> indexes) {
		// The definition id becomes part of the table name, so it must name an existing index
		// table.
		String query = "select distinct processid from " + processIndexTablePrefix + processDefId;
		if (indexes != null && !indexes.isEmpty()) {
			query += " where ";
			String where = buildWhere(indexes);
			query += where;
		}
		log.debug("Wykonuje zapytanie: " + query);
		SQLQuery sql = qe.createSQLQuery(query);
		// Values are bound in the same keySet order buildWhere used to number them; this holds
		// because the same unchanged map is iterated twice, and each value is bound as its
		// String.valueOf text.
		if (indexes != null && !indexes.isEmpty()) {
			int i = 0;
			for (String id : indexes.keySet()) {
				sql.setString("idxval" + i, String.valueOf(indexes.get(id)));
				i++;
			}
		}
		// Only processid is read back, as a string, giving one id per distinct process.
		sql.addScalar("processid", StandardBasicTypes.STRING);
		return qe.list(sql);
	}

	public List<Process> findByProcessDefinitionId(String processDefId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessEntity.class);
		dc = dc.createAlias("processDefinition", "processDefinition");
		dc.add(Restrictions.eq("processDefinition.processDefinitionId", processDefId));
		return findByCriteria(dc);
	}

	public String findProcessIdByActivityId(String activityId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		dc.add(Restrictions.eq("activityId", activityId));		
		// Returns the process id of the single activity matching that id.
		Activity act = af.findOne(dc);		
		return act.getProcessId();
	}


	@Autowired
	public void setDao(ProcessDao dao) {
		this.dao = dao;
	}

	/**
	 * A filter or a sorter on a column that the process type's index table does not have is refused (IllegalArgumentException);
	 * a sorter names its column as a filter writes it (idx.amount, idx.processid). The count has no sorting.
	 */
	private Object findByIndexes(String processDefId, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start,
			Integer limit, boolean count, String... joins) {
        // The type's declared index columns drive both the checks below and the columns selected.
        List<ProcessIndex> indexes = ps.getProcessIndexes(processDefId);
		for (IndexFilter filter : indexFilters) {
			// Only SimpleIndexFilter instances are checked against the index columns; other filter
			// kinds pass through as they are.
			if (filter instanceof SimpleIndexFilter && !((SimpleIndexFilter) filter).isColumnOf(indexes)) {
				throw new IllegalArgumentException("Proces " + processDefId + " nie ma indeksu " + ((SimpleIndexFilter) filter).getColumn());
			}
		}
		for (Sorter sorter : sorters != null ? sorters : new ArrayList<Sorter>()) {
			if (!new SimpleIndexFilter(StringUtils.removeStart(sorter.getProperty(), SimpleIndexFilter.TABLE_ALIAS + "."), null).isColumnOf(indexes)) {
				throw new IllegalArgumentException("Proces " + processDefId + " nie ma indeksu " + sorter.getProperty());
			}
		}
		String query = buildQuery(processDefId, indexes, joins);
		String countQuery = buildCountQuery(processDefId, indexes, joins);
		IndexFilter limitFilter = null;
		if (count) {
			// Copied so that adding the page filter leaves the caller's list unchanged.
			indexFilters = new ArrayList<IndexFilter>(indexFilters);
			limitFilter = addLimitFilter(processDefId, indexFilters, indexes, sorters, start, limit, joins);
		}
		// The main query selects one row per index row, because idx.id is in the select, so paging
		// it directly would page index rows; in count mode it is instead limited to the page's
		// process ids.
		SQLBuilder builder = defineBuilder(query, indexFilters, indexes, sorters);
		SQLQuery sql = qe.createSQLQuery(builder);
		// Maps the {processtab.*} columns to ProcessEntity alongside the index scalars.
		sql.addEntity("processtab", ProcessEntity.class);

		sql.setResultTransformer(new ProcessTransformer(indexes, processDefId));
		List<Process> list = sql.list();
		if (count) {
			// For the total, the page filter and sorting are dropped so the count covers every
			// matching process, e.g. page 2 of size 10 with 35 matches still reports 35.
			builder.getFilters().remove(limitFilter);
			builder.setSorters(null);
			countQuery = builder.buildQuery(countQuery);
			builder.setCountQuery(countQuery);
			Long total = qe.count(builder);
			return new CountedResult<Process>(total, list);
		}
		return list;
	}

	private IndexFilter addLimitFilter(String processDefId, List<IndexFilter> indexFilters, List<ProcessIndex> indexes,
			List<Sorter> sorters, Integer start, Integer limit, String[] joins) {
		String procIdQuery = buildProcIdQuery(processDefId, indexes, sorters, joins);
		// start and limit apply to distinct process ids here, so a page always holds whole
		// processes.
		List<String> procIds = getProcIds(procIdQuery, indexFilters, indexes, sorters, start, limit);
		// no process on the page: a condition that no index row meets (IN takes no empty list)
		IndexFilter limitFilter = procIds.isEmpty() ? new SimpleIndexFilter("processid", null, FilterOperator.ISNULL)
				: new SimpleIndexFilter("processid", procIds, FilterOperator.IN);
		indexFilters.add(limitFilter);
		return limitFilter;
	}

	private List<String> getProcIds(String procIdQuery, List<IndexFilter> indexFilters, List<ProcessIndex> indexes,
			List<Sorter> sorters, Integer start, Integer limit) {
		SQLBuilder builder = new SQLBuilder();
		builder.setQuery(procIdQuery);
		// The same sorters are applied here, so the page of ids is cut in the order the caller
		// asked for.
		builder.setSorters(sorters);
		setFilters(builder, indexFilters);
		builder.addScalar("processid", StandardBasicTypes.STRING);
		SQLQuery sql = qe.createSQLQuery(builder, start, limit);
		return sql.list();
	}

	private String buildWhere(Map<String, Object> indexes) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (String id : indexes.keySet()) {
			// values are passed as named query parameters
			sb.append(id + " = :idxval" + i + " and ");
			i++;
		}
		// Cuts the trailing "and " (four characters), e.g. keys a and b give "a = :idxval0 and b =
		// :idxval1 " with a leftover space; an empty map returns an empty string.
		if (sb.length() > 0) {
			return sb.substring(0, sb.length() - 4);
		}
		return "";
	}

	private SQLBuilder defineBuilder(String query, List<IndexFilter> indexFilters, List<ProcessIndex> indexes, List<Sorter> sorters) {
		SQLBuilder builder = new SQLBuilder();
		builder.setQuery(query);
		builder.setSorters(sorters);
		setFilters(builder, indexFilters);
		addScalars(builder, indexes);
		return builder;
	}

	private void setFilters(SQLBuilder builder, List<IndexFilter> indexFilters) {
		for (IndexFilter indexFilter : indexFilters) {
			builder.addFilter(indexFilter);
		}
	}

	private String buildQuery(String processDefId, List<ProcessIndex> indexes, String[] joins) {
		StringBuilder query = new StringBuilder();
		buildProcessSelect(query, processDefId, indexes, joins);
		buildJoins(query, joins);
		log.debug("Base query: {}", query);
		return query.toString();
	}

	private String buildProcIdQuery(String processDefId, List<ProcessIndex> indexes, List<Sorter> sorters, String[] joins) {
		StringBuilder query = new StringBuilder();
		query.append("select distinct processid  ");
		// select distinct orders only by selected columns
		for (Sorter sorter : sorters != null ? sorters : new ArrayList<Sorter>()) {
			query.append(", " + sorter.getProperty() + " ");
		}
		buildFrom(query, processDefId);
		buildJoins(query, joins);
		log.debug("Base processId query: {}", query);
		return query.toString();
	}

	private String buildCountQuery(String processDefId, List<ProcessIndex> indexes, String[] joins) {
		StringBuilder query = new StringBuilder();
		// Counts distinct process ids, since one process can have several index rows.
		query.append("select count(distinct processid) as cnt ");
		buildFrom(query, processDefId);
		buildJoins(query, joins);
		log.debug("Base count query: {}", query);
		return query.toString();
	}

	private void buildJoins(StringBuilder query, String[] joins) {
		// Every query joins the processes table under alias processtab on idx.processid.
		query.append("join processes processtab on processtab.id=idx.processid ");
	}

	private void addScalars(SQLBuilder builder, List<ProcessIndex> indexes) {
		// Scalar names match the aliases from buildProcessSelect: idxid, idxprocessid and each
		// index id.
		builder.addScalar("idxid", StandardBasicTypes.LONG);
		builder.addScalar("idxprocessid", StandardBasicTypes.STRING);
		for (ProcessIndex idx : indexes) {
			builder.addScalar(idx.getId(), getIndexType(idx.getType()));
		}
	}

	/**
	 * Maps index types to Hibernate types; any other value, null included, raises
	 * IndexTypeNotSupportedException.
	 */
	private Type getIndexType(IndexType type) {
		if (type == IndexType.DATE) {
			return StandardBasicTypes.DATE;
		}
		if (type == IndexType.DOUBLE) {
			return StandardBasicTypes.DOUBLE;
		}
		if (type == IndexType.INTEGER) {
			return StandardBasicTypes.INTEGER;
		}
		if (type == IndexType.STRING) {
			return StandardBasicTypes.STRING;
		}
		throw new IndexTypeNotSupportedException(type);
	}

	private void buildProcessSelect(StringBuilder query, String processDefId, List<ProcessIndex> indexes, String[] joins) {
		// Index columns are selected under their own ids so the scalars from addScalars find them,
		// and {processtab.*} lets Hibernate expand the processes columns for addEntity.
		query.append("select distinct idx.processid as idxprocessid,idx.id as idxid, ");
		for (ProcessIndex pi : indexes) {
			query.append(pi.getId());
			query.append(" as ");
			query.append(pi.getId());
			query.append(",");
		}
		query.append(" {processtab.*} ");
		buildFrom(query, processDefId);
	}

	private void buildFrom(StringBuilder query, String processDefId) {
		query.append(" from ");
		query.append(processIndexTablePrefix);
		query.append(processDefId);
		query.append(" idx ");
	}

	/**
	 * Builds one two-argument SimpleIndexFilter per map entry; an empty map gives no filters, and
	 * a null map throws NullPointerException at keySet.
	 */
	private List<IndexFilter> buildFilters(Map<String, Object> indexes) {
		List<IndexFilter> filters = new ArrayList<IndexFilter>();
		for (String id : indexes.keySet()) {
			filters.add(new SimpleIndexFilter(id, indexes.get(id)));
		}
		return filters;
	}

}
