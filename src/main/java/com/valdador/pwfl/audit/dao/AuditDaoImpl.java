/*
 * Hibernate implementation of the audit store. getAudits builds one DetachedCriteria from the
 * filter, counts its matches, then reuses it to load a sorted page. getAvgDurations runs one
 * average query per audit type. The three deletes build HQL bulk deletes and share one helper that
 * binds named parameters. Times are stored as epoch milliseconds, so Date arguments are turned
 * into getTime values first.
 */
package com.valdador.pwfl.audit.dao;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.object.AuditFetchResult;
import com.valdador.pwfl.audit.object.FilterConfig;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.AggregateProjection;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository("auditDao")
public class AuditDaoImpl extends HibernateEditableDao<Audit, Long> implements AuditDao {

	@Override
	public AuditFetchResult getAudits(String orderBy, boolean asc, int offset, int limit, FilterConfig filterConfig) {
		// The count and the page share this criteria, so both see the same filter.
		DetachedCriteria criteria = DetachedCriteria.forClass(Audit.class);
		addFilterCriteria(criteria, filterConfig);

		AuditFetchResult auditFetchResult = new AuditFetchResult();
		auditFetchResult.setCount(getCount(criteria));

		// the count query leaves a projection on the criteria; reset it to fetch entities
		criteria.setProjection(null);
		// Makes the query return Audit entities again instead of rows shaped by the count
		// projection.
		criteria.setResultTransformer(Criteria.ROOT_ENTITY);
		auditFetchResult.setAudits(getAudits(criteria, orderBy, asc, offset, limit));

		return auditFetchResult;
	}

	private long getCount(DetachedCriteria criteria) {
		return countByCriteria(criteria);
	}

	private List<Audit> getAudits(DetachedCriteria criteria, String orderBy, boolean asc, int offset, int limit) {
		// orderBy must be an Audit property name. The order is added only after counting, so the
		// count query never carries it.
		criteria.addOrder(asc ? Order.asc(orderBy) : Order.desc(orderBy));
		return findByCriteria(criteria, offset, limit);
	}

	@Override
	public Audit getAudit(Long auditId) {
		Criteria crit = getSession().createCriteria(Audit.class);
		crit.add(Restrictions.eq("id", auditId));
		return (Audit) crit.uniqueResult();
	}
	
	@Override
	public HashMap<String,Long> getAvgDurations() {
		HashMap<String, Long> durations = new HashMap<String, Long>();
		List<String> auditTypeIds = new ArrayList<String>();
		AggregateProjection avgProjection = Projections.avg("auditDuration");
		for(AuditTypes type : AuditTypes.values()) {
			auditTypeIds.add(type.toString());
		}
		for(String type : auditTypeIds) {
			// AUDIT_ALL names the log for all audits, not a stored action type, so it gets no
			// average.
			if(type.equalsIgnoreCase("AUDIT_ALL"))
				continue;
			Criteria crit = getSession().createCriteria(Audit.class);
			crit.setProjection(avgProjection);
			crit.add(Restrictions.eq("auditType", type));
			// avg yields a Double, or null when no row matches the type.
			Double avg = (Double) crit.uniqueResult();
			if(avg==null) 
				continue;
			else 
				durations.put(type, Math.round(avg));
		}
		return durations;
	}
	
	/**
	 * Each filter that is set adds a restriction, and all of them are ANDed. Numeric bounds apply
	 * only when above 0, so 0 means unset; every bound is inclusive.
	 */
	private void addFilterCriteria(DetachedCriteria criteria, FilterConfig filterConfig) {
		// '*' in text filters acts as a wildcard
		if (StringUtils.isNotBlank(filterConfig.getUserId())) {
			final String filterValue = StringUtils.replace(filterConfig.getUserId(), "*", "%");
			// ilike matches case-insensitively; e.g. "Adm*" becomes "Adm%" and matches "admin".
			criteria.add(Restrictions.ilike("userId", filterValue));
		}
		if (StringUtils.isNotBlank(filterConfig.getIpAddress())) {
			final String filterValue = StringUtils.replace(filterConfig.getIpAddress(), "*", "%");
			criteria.add(Restrictions.ilike("ipAddress", filterValue));
		}
		if (StringUtils.isNotBlank(filterConfig.getThreadId())) {
			final String filterValue = StringUtils.replace(filterConfig.getThreadId(), "*", "%");
			criteria.add(Restrictions.ilike("threadId", filterValue));
		}
		// The listed types are ORed together, and that group is ANDed with the other filters.
		if (CollectionUtils.isNotEmpty(filterConfig.getAuditTypes()))
			criteria.add(Restrictions.or(buildAuditTypeFilterCriteria(filterConfig)));
		if (filterConfig.getAuditStartedFrom() > 0)
			criteria.add(Restrictions.ge("auditStarted", filterConfig.getAuditStartedFrom()));
		if (filterConfig.getAuditStartedTo() > 0)
			criteria.add(Restrictions.le("auditStarted", filterConfig.getAuditStartedTo()));
		if (filterConfig.getAuditStoppedFrom() > 0)
			criteria.add(Restrictions.ge("auditStopped", filterConfig.getAuditStoppedFrom()));
		if (filterConfig.getAuditStoppedTo() > 0)
			criteria.add(Restrictions.le("auditStopped", filterConfig.getAuditStoppedTo()));
		if (filterConfig.getAuditDurationFrom() > 0)
			criteria.add(Restrictions.ge("auditDuration", filterConfig.getAuditDurationFrom()));
		if (filterConfig.getAuditDurationTo() > 0)
			criteria.add(Restrictions.le("auditDuration", filterConfig.getAuditDurationTo()));
		// A null success flag means no filter on success.
		if (filterConfig.getAuditSuccess() != null)
			criteria.add(Restrictions.eq("auditSuccess", filterConfig.getAuditSuccess()));
	}

	/**
	 * Builds one equality test per listed type, for the OR group in addFilterCriteria.
	 */
	private Criterion[] buildAuditTypeFilterCriteria(FilterConfig filterConfig) {
		List<Criterion> predicates = new ArrayList<Criterion>();
		for (String auditType : filterConfig.getAuditTypes()) {
			predicates.add(Restrictions.eq("auditType", auditType));
		}
		return predicates.toArray(new Criterion[0]);
	}

	@Override
	public int deleteAudits(Date date) {
		// The cutoff is inclusive and compared as epoch milliseconds against auditStarted.
		String query = "delete from Audit where auditStarted <= :date";
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("date", date.getTime());
		return executeAuditRemoval(query, parameters);
	}

	@Override
	public int deleteAudits(Date dateFrom, Date dateTo) {
		// Both ends are inclusive; if dateFrom is after dateTo, nothing matches.
		String query = "delete from Audit where auditStarted >= :dateFrom and auditStarted <= :dateTo";
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("dateFrom", dateFrom.getTime());
		parameters.put("dateTo", dateTo.getTime());
		return executeAuditRemoval(query, parameters);
	}

	@Override
	public int deleteAudits(String userId) {
		// An exact match, unlike the userId filter in getAudits, which allows wildcards.
		String query = "delete from Audit where userId = :userId";
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("userId", userId);
		return executeAuditRemoval(query, parameters);
	}

	/**
	 * executeUpdate runs the HQL bulk delete and returns the count of affected rows.
	 */
	private int executeAuditRemoval(String query, HashMap<String, Object> parameters) {
		Query hqlQuery = getSession().createQuery(query);
		for (String parameter : parameters.keySet()) {
			hqlQuery.setParameter(parameter, parameters.get(parameter));
		}
		return hqlQuery.executeUpdate();
	}
}
