/*
 * Read-only queries over workflow activities, built as Hibernate DetachedCriteria on
 * ActivityEntity and run through the base finder or the QueryExecutor. Lookups cover activities
 * assigned to a user, open ones, the ones following a given activity, the last changed one and the
 * ones a user closed. Most methods take optional association names in joins, which are fetched
 * eagerly with SQL joins. Paged variants compute a total with a separate count and return it with
 * the page in a CountedResult.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityAcceptor;
import com.valdador.pwfl.workflow.activity.ActivityAssignmentDao;
import com.valdador.pwfl.workflow.activity.ActivityDao;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Primary
@Service("activityFinder")
public class ActivityFinderImpl extends BaseFinderImpl<Activity, Long, ActivityDao>
		implements ActivityFinder {
	
	
	@Autowired
	private ActivityAcceptor acceptor;
	@Autowired
	private ActivityAssignmentDao assignmentDao;
	@Autowired
	private QueryExecutor qu;
	@Autowired
	private SharkTransactionManager sharkTxManager;

	public ActivityFinderImpl() {
		super();
		// The base finder queries the entity class held in type, so it is pointed at
		// ActivityEntity rather than the Activity interface.
		super.type = ActivityEntity.class;
	}
	
	@Autowired
	public void setDao(ActivityDao dao) {
		super.dao = dao;
	}
	
	@Transactional
	@SuppressWarnings("unchecked")
	public List<Activity> findActivitiesAssignedToUser(String userName, String...joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		// Each name in joins is fetched in the same query, avoiding lazy loads after the
		// transaction ends; an empty joins array adds nothing.
		for(String join : joins){
			dc.setFetchMode(join, FetchMode.JOIN);
		}
		// The most recently activated activities come first.
		dc.addOrder(Order.desc("lActivatedTime"));
		
		// createCriteria returns a sub-criteria rooted at the assignments association, so the
		// userName restriction applies to assignment rows.
		dc = dc.createCriteria("assignments");
		dc.add(Restrictions.eq("userName", userName));
		
		return qu.findByCriteria(dc);
	}
	
	@Transactional
	@Override
	public CountedResult<Activity> findActivitiesAssignedToUser(
			String userName, Integer start, Integer limit, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		// The count uses its own criteria without ordering or fetch joins, so the total covers all
		// matches while only the requested page is loaded.
		DetachedCriteria dcCount = DetachedCriteria.forClass(ActivityEntity.class);
		for(String join : joins){
			dc.setFetchMode(join, FetchMode.JOIN);
		}
		dc.addOrder(Order.desc("lActivatedTime"));
		
		dc = dc.createCriteria("assignments");
		dc.add(Restrictions.eq("userName", userName));
		
		dcCount = dcCount.createCriteria("assignments");
		dcCount.add(Restrictions.eq("userName", userName));
		
		long total = count(dcCount);
		List<Activity> list = qu.findByCriteria(dc, start, limit);
		
		return new CountedResult<Activity>(total, list);
	}
	
	
	@Override
	@Transactional
	public List<Activity> findActivitiesAssignedToUserFromProcess(String userName,
			String processId, String... joins) {
		
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		
		for(String join : joins){
			dc.setFetchMode(join, FetchMode.JOIN);
		}
		
		dc.addOrder(Order.desc("lActivatedTime"));
		
		// Aliases keep the root criteria, letting both the assignment and process restrictions be
		// added to the same query.
		dc = dc.createAlias("assignments", "assignments");
		dc.add(Restrictions.eq("assignments.userName", userName));
		
		dc = dc.createAlias("process", "process");
		dc.add(Restrictions.eq("process.processId", processId));
		
		return qu.findByCriteria(dc);
	}
	
	@Override
	@Transactional
	public Activity getActivity(String processId, String activityId, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		// The lookup filters by activityId and the joins only; it returns the first match or null
		// when nothing matches.
		dc.add(Restrictions.eq("activityId", activityId));
		for(String join : joins){
			dc.setFetchMode(join, FetchMode.JOIN);
		}
		List<Activity> activities = findByCriteria(dc);
		if(activities != null && !activities.isEmpty()){
			return activities.get(0);
		}
		return null;
	}
	
	@Override
	@Transactional
	public List<Activity> findOpenedActivities(String processId){
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		dc.add(Restrictions.eq("processId", processId));
		dc = dc.createCriteria("activityState");
		// State names starting with "open" count as opened activities.
		dc.add(Restrictions.like("name", "open%"));
		return qu.findByCriteria(dc);
	}
	
	@Transactional
	public List<Activity> findNextActivities(String processId, String activityId) {
		Activity prev = getActivity(processId, activityId);
		// An activity that is still open has no successors yet, so the result is empty.
		if(prev.isOpen()) {
			return new ArrayList<>();
		}
		
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		dc.add(Restrictions.eq("processId", processId));
		// Successors are the process's activities activated after the previous activity was
		// created, compared as millisecond timestamps.
		dc.add(Restrictions.gt("lActivatedTime", prev.getCreatedTime().getTime()));
		return findByCriteria(dc);
	}
	
	@Transactional
	public List<Activity> findByProcessId(String processId, String...joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		dc.add(Restrictions.eq("processId", processId));
		for(String join : joins){
			dc.setFetchMode(join, FetchMode.JOIN);
		}
		return findByCriteria(dc);
	}

	@Override
	@Transactional
	public Activity findLastActivity(String processId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		dc.add(Restrictions.eq("processId", processId));
		// Sorting by last state change descending and fetching one row (offset 0, limit 1) yields
		// the most recently changed activity, or null for a process with no activities.
		dc.addOrder(Order.desc("lLastStateTime"));
		List<Activity> acts = findByCriteria(dc, 0, 1);
		if (acts.isEmpty()) {
			return null;
		}
		return acts.get(0);
	}

	@Override
	@Transactional
	public CountedResult<Activity> findActivitiesExecutedByUser(
			String userName, Integer start, Integer limit, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		dc.add(Restrictions.eq("resourceId", userName));
		dc = dc.createAlias("activityState", "activityState");
		dc.add(Restrictions.like("activityState.name", "closed%"));
		// The total is taken before ordering and the result transformer are set, on the same
		// criteria that is then reused for the page.
		long count = count(dc);
		dc.setProjection(null); //reset projection
		// DISTINCT_ROOT_ENTITY collapses duplicate root rows that the joined state or fetched
		// associations can produce.
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		dc.addOrder(Order.desc("lLastStateTime"));

		for(String join : joins){
			dc.setFetchMode(join, FetchMode.JOIN);
		}
		List<Activity> activities = findByCriteria(dc, start, limit);
		
		return new CountedResult<Activity>(count, activities);
	}

	/**
	 * The closed activities of the process that the user performed, the last changed first.
	 */
	@Override
	@Transactional
	public List<Activity> findActivitiesExecutedByUserFromProcess(String userName, String processId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		dc.add(Restrictions.eq("resourceId", userName));
		dc.add(Restrictions.eq("processId", processId));
		// The alias joins the activity state so that the closed% pattern can filter on its name;
		// no paging is applied, so all matches are returned.
		dc.createAlias("activityState", "activityState");
		dc.add(Restrictions.like("activityState.name", "closed%"));
		dc.addOrder(Order.desc("lLastStateTime"));
		return findByCriteria(dc);
	}
	
}
