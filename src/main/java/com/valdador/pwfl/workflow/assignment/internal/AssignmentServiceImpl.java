/*
 * Moves a user's workflow assignments to other users or groups by writing straight into the
 * engine's tables with native SQL, and assigns or checks single activities through the engine API.
 * The group and "All" variants all end in transferToUsers; the "All" ones pass null definition
 * ids, so every assignment of the old user matches. For each target, transferToUsers also copies
 * to that target's active delegate, then deletes the old user's matching rows once. transfer makes
 * sure an engine resource exists, reads the matching rows, resets each activity to NOT_STARTED,
 * inserts a new assignment row, repoints the activity row and records a DelegatedActivity.
 */
package com.valdador.pwfl.workflow.assignment.internal;

import com.talrarex.database.UserDelegationsTable;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.assignment.AssignmentService;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.internal.working.ObjectFactory;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.api.internal.working.WfResourceInternal;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AssignmentServiceImpl implements AssignmentService {

	private static Logger log = Logger.getLogger(AssignmentServiceImpl.class);

	@Autowired
	private QueryExecutor qu;

	@Autowired
	private UserService us;

	@Autowired
	private UserFinder userFinder;

	@Autowired
	private ActivityService as;

	@Autowired
	private SharkTransactionManager sharkTransactionManager;

	@Transactional
	public void transferAllToUser(String oldUser, String newUser) {
		// With null process and activity definition ids, buildQuery and deleteOldAssignments
		// filter only on resourceid, so every assignment of oldUser moves.
		transferToUser(null, null, oldUser, newUser);
	}

	@Transactional
	public void transferAllToUsers(String oldUser, List<String> newUsers) {
		transferToUsers(null, null, oldUser, newUsers);
	}

	@Transactional
	public void transferAllToGroup(String oldUser, String newGroup) throws GroupNotFoundException {
		transferAllToGroups(oldUser, Arrays.asList(newGroup));
	}

	@Transactional
	public void transferAllToGroups(String oldUser, List<String> newGroups) throws GroupNotFoundException {
		transferToGroups(null, null, oldUser, newGroups);
	}

	@Transactional
	public void transferToUser(String processDefId, String activityDefId, String oldUser, String newUser) {
		transferToUsers(processDefId, activityDefId, oldUser, Arrays.asList(newUser));
	}

	@Override
	@Transactional
	public void transferToUsers(String processDefId, String activityDefId, String oldUser, List<String> newUsers) {
		// Every target gets its own copy of every matching assignment, and the old rows are
		// deleted only after the loop, so each pass reads the same source rows; for example two
		// targets and three rows give six new rows, then three deleted.
		for (String newUser : newUsers) {
			log.debug("Przekazywanie zadań o processDefId: " + processDefId + " activityDefId: " + activityDefId
					+ " od użytkownika: " + oldUser + " do użytkownika: " + newUser);
			// Looked up before transfer; null when the target has no delegation valid at this
			// moment.
			String delegatedUser = getDelegatedUser(processDefId, newUser);
			transfer(processDefId, activityDefId, oldUser, newUser);
			if (delegatedUser != null) {
				log.debug("Przekazuje również do zastępcy: " + delegatedUser);
				transfer(processDefId, activityDefId, oldUser, delegatedUser);
			}
		}
		// Runs with the same definition filter used to read the rows; an empty newUsers list still
		// deletes them, though transferToGroups returns before this when no member remains.
		deleteOldAssignments(processDefId, activityDefId, oldUser);
	}

	private void transfer(String processDefId, String activityDefId, String oldUser, String newUser) {
		String objectVersionCol = NativeDatabase.getSharkObjectVersionColumnName();
		String objectIdCol = NativeDatabase.getSharkObjectIdColumnName();
		// Resolved once per target and reused for every row; the engine resource is made first if
		// it does not exist.
		Long resourceId = createResource(newUser);
		List<Map<String, Object>> assignments = getAssignments(processDefId, activityDefId, oldUser);
		for (Map<String, Object> map : assignments) {
			// The keys are the aliases registered in addScalars; the version key is the column
			// name from NativeDatabase, so both places must use the same name.
			String aid = map.get("activityid").toString();
			String pid = map.get("activityprocessid").toString();
			// The state is reset before the copy is written, for each row in turn.
			changeProcessStatus(pid, aid);
			addAssignment((Long) map.get("activity"), resourceId, aid, pid,
					map.get("activityprocessdefname").toString(), newUser, (Integer) map.get("isaccepted"),
					(Integer) map.get(objectVersionCol));

			Long activityId = (Long) map.get("activity");

			// Only the activity row whose object id matches and whose state equals 1000001 is
			// repointed to the new user and resource; rows in other states keep theirs.
			StringBuilder query = new StringBuilder(
					"update activities set resourceid=:newUser,theresource=:resourceId where  ");
			query.append(objectIdCol);
			query.append("=:activityId and state=1000001 ");

			SQLQuery sql = qu.createSQLQuery(query.toString());
			sql.setParameter("newUser", newUser);
			sql.setParameter("resourceId", resourceId);
			sql.setParameter("activityId", activityId);
			sql.executeUpdate();

			// One record per copied assignment, old user to new user, with inactive set to true.
			addDelegatedActivity(aid, oldUser, newUser);
		}
	}

	private void changeProcessStatus(String pid, String aid) {
		log.debug("Zmieniam status na NOT_STARTED");
		as.changeState(pid, aid, ActivityState.NOT_STARTED);
	}

	/**
	 * Finds the delegate of newUser from rows with ParentId 0, optionally for processDefId or the
	 * wildcard '*', whose period holds now; a start or finish of 0 leaves that end open.
	 */
	private String getDelegatedUser(String processDefId, String newUser) {
		String sQuerry = "select z from UserDelegationsTable as z where ParentId = 0 ";
		boolean bAdd = true;
		if (StringUtils.isNotEmpty(processDefId)) {
			sQuerry = sQuerry + " and ( SProcesId = (:sProcId) OR SProcesId = '*')";
		}
		if (newUser.compareToIgnoreCase("") != 0) {
			sQuerry = sQuerry + " and SUser = (:sUserId)";
		}
		Date dt = new Date();
		long currentTime = dt.getTime();
		if (!bAdd) {
			sQuerry = sQuerry + " where ";
		}
		// Both bounds are compared as epoch milliseconds from Date.getTime(), inlined into the
		// query text; a row with start 1000 and finish 0 matches at any later time.
		sQuerry = sQuerry + " and ((LStartDate < " + currentTime + ") OR (LStartDate = 0 ))";
		sQuerry = sQuerry + " and ((LFinishDate > " + currentTime + ") OR (LFinishDate = 0 ))";
		Query query = qu.createQuery(sQuerry);
		// Parameters are bound under the same conditions that added them to the query text, so
		// each named parameter in the query gets a value.
		if (StringUtils.isNotEmpty(processDefId)) {
			query.setParameter("sProcId", processDefId);
		}
		if (newUser.compareToIgnoreCase("") != 0) {
			query.setParameter("sUserId", newUser);
		}
		log.debug("sQuerry:" + query.getQueryString());
		List<UserDelegationsTable> records = query.list();
		if (records.isEmpty()) {
			return null;
		}
		// With several matching delegations the first row returned wins, and the query sets no
		// order.
		return records.get(0).getSDelegatedUser();
	}

	private void addDelegatedActivity(String aid, String oldUser, String newUser) {
		DelegatedActivity da = new DelegatedActivity();
		da.setActivityId(aid);
		da.setUserId(oldUser);
		da.setDelegatedUser(newUser);
		da.setInactive(true);
		qu.save(da);
	}

	@Transactional
	public void transferToGroup(String processDefId, String activityDefId, String oldUser, String newGroup) {
		transferToGroups(processDefId, activityDefId, oldUser, Arrays.asList(newGroup));
	}

	@Override
	@Transactional
	public void transferToGroups(String processDefId, String activityDefId, String oldUser, List<String> newGroups) {
		// The old user is removed from the members so the transfer never copies assignments to
		// themselves.
		List<String> users = userFinder.findUserNamesByGroups(newGroups);
		users.remove(oldUser);
		// With no other member nothing is copied and the old assignments are left in place.
		if (users.isEmpty()) {
			log.debug("Brak użytkowników docelowych w grupach: " + newGroups);
			return;
		}
		transferToUsers(processDefId, activityDefId, oldUser, users);
	}

	/**
	 * Reads the engine id column named by SharkUtils for the username; null when no resource row
	 * exists.
	 */
	private Long getResourceId(String user) throws ServiceException {
		SQLQuery sql = qu.createSQLQuery(
				"select " + SharkUtils.getSharkIdColumn() + " from resourcestable where username=:userName");
		sql.setParameter("userName", user);
		sql.addScalar(SharkUtils.getSharkIdColumn(), StandardBasicTypes.LONG);
		List<Long> list = sql.list();
		if (list.isEmpty()) {
			return null;
		}
		return list.get(0);
	}

	/**
	 * Connects to the engine as the configured default administrator in a separate engine
	 * transaction. An existing resource only has its id read; a missing one is made, committed,
	 * then read. On failure caches are emptied and the transaction rolled back before
	 * ServiceException is thrown, and the finally block always disconnects and clears that
	 * transaction.
	 */
	private Long createResource(String userName) throws ServiceException {
		SharkTransaction st = null;
		ExecutionAdministration ea = null;
		try {
			// Double quotes are stripped from the property values before they are used as
			// credentials.
			String username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME")
					.replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD")
					.replaceAll("[\"]", "");
			st = Shark.getInstance().createTransaction();
			ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(st, username, password, "KlientTestowy", null);

			WfResource newResource = ea.getResource(st, userName);
			if (newResource != null) {
				return getResourceId(userName);
			} else {
				createResource(st, userName);
				// Committed only on the path that made a resource, before getResourceId reads its
				// row.
				st.commit();
				return getResourceId(userName);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (st != null) {
				try {
					Shark.getInstance().emptyCaches(st);
					st.rollback();
				} catch (TransactionException te) {
					log.error(te.getMessage(), te);
				}
			}
			throw new ServiceException(e);
		} finally {
			try {
				if (st != null && ea != null) {
					ea.disconnect(st);
				}
			} catch (Exception e) {
				throw new ServiceException(e);
			}
			try {
				if (st != null) {
					SharkFunctions.ClearSharkTransaction(st);
				}
			} catch (Exception e) {
				throw new ServiceException(e);
			}
		}
	}

	/**
	 * Only the constructor call with the transaction and key matters here; the new object is not
	 * kept.
	 */
	private static void createResource(SharkTransaction st, String resourceKey)
			throws BaseException, TransactionException, ConnectFailed, NotConnected {
		new WfResourceExtendedImpl(st, resourceKey);
	}

	/**
	 * Inserts an assignment row copying the source row's activity, ids, acceptance flag and
	 * version, unless this resource already holds that activity.
	 */
	private void addAssignment(Long oId, Long resourceId, String aid, String pid, String pdef, String user,
			Integer isAccepted, Integer ver) {
		String objectVersionCol = NativeDatabase.getSharkObjectVersionColumnName();
		String objectIdCol = NativeDatabase.getSharkObjectIdColumnName();

		// The shared object id counter is bumped, then read back as the new row's object id; it
		// advances even when no row is inserted.
		qu.createSQLQuery("update objectid set next=next+1 ").executeUpdate();
		Long objectId = (Long) qu.createSQLQuery("select next from objectid ").addScalar("next", StandardBasicTypes.LONG)
				.uniqueResult();

		// Prevents a duplicate row when the target or the delegate already holds this activity,
		// for example after a repeated transfer.
		boolean exist = checkAssignmentExist(oId, resourceId);
		if (!exist) {
			// New cnt values count downward below the smallest existing one: with a minimum of 5
			// the new row gets 4. On an empty table min gives NULL, and null is written.
			SQLQuery sql = qu.createSQLQuery("select min(cnt)-1 as id from assignmentstable");
			sql.addScalar("id", StandardBasicTypes.LONG);
			Long id = (Long) sql.uniqueResult();

			// isvalid is always written as 1.
			SQLQuery insert = qu.createSQLQuery(new StringBuilder().append(
					"insert into assignmentstable (activity,theresource,activityid,activityprocessid,activityprocessdefname,resourceid,isaccepted,isvalid,cnt,")
					.append(objectIdCol).append(",").append(objectVersionCol).append(" ) values (").append(oId)
					.append(",").append(resourceId).append(",:aid,:pid,:pdef,:user,").append(isAccepted).append(",").append(1)
					.append(",").append(id).append(",").append(objectId).append(",").append(ver).append(")").toString());
			insert.setParameter("aid", aid);
			insert.setParameter("pid", pid);
			insert.setParameter("pdef", pdef);
			insert.setParameter("user", user);
			insert.executeUpdate();
		}
	}

	/**
	 * True when at least one row links this activity to this resource.
	 */
	private boolean checkAssignmentExist(Long activityId, Long resourceId) {
		SQLQuery sql = qu
				.createSQLQuery("select * from assignmentstable where activity=:actId and theresource=:resId");
		sql.setParameter("actId", activityId);
		sql.setParameter("resId", resourceId);
		List list = qu.list(sql);
		if (list.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Uses the same filter shape as buildQuery: the activity condition applies only together with
	 * the process condition, and both are skipped when processDefId is blank.
	 */
	private void deleteOldAssignments(String processDefId, String activityDefId, String oldUser) {
		String objectIdCol = NativeDatabase.getSharkObjectIdColumnName();

		StringBuilder sb = new StringBuilder();
		sb.append("delete from assignmentstable ");
		sb.append("where assignmentstable.resourceid=:user ");
		if (StringUtils.isNotBlank(processDefId)) {
			sb.append("and assignmentstable.activityprocessid in  ");
			sb.append("(select p.id from processes p join processdefinitions pd on pd." + objectIdCol
					+ "=p.processdefinition ");
			sb.append("where pd.processdefinitionid=:processDefId ) ");
			if (StringUtils.isNotBlank(activityDefId)) {
				sb.append("and assignmentstable.activity in ");
				sb.append("(select a." + objectIdCol + " from activities a ");
				sb.append("where a.activitydefinitionid=:activityDefId )");
			}
		}
		SQLQuery sql = qu.createSQLQuery(sb.toString());
		// setParameters binds exactly the parameters this builder added.
		setParameters(sql, processDefId, activityDefId, oldUser);
		log.debug("Wykonuje: " + sb.toString());
		sql.executeUpdate();
	}

	@Override
	@Transactional
	public List<Map<String, Object>> getAssignments(String processDefId, String activityDefId, String userName) {
		String query = buildQuery(processDefId, activityDefId, userName);
		log.debug(query);
		SQLQuery sql = qu.createSQLQuery(query);
		addScalars(sql);
		setParameters(sql, processDefId, activityDefId, userName);
		// Each row becomes a map keyed by column alias, which transfer then reads.
		sql.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		return sql.list();
	}

	/**
	 * Must mirror the conditions in buildQuery and deleteOldAssignments, because Hibernate rejects
	 * a named parameter the query does not contain.
	 */
	private void setParameters(SQLQuery sql, String processDefId, String activityDefId, String userName) {
		sql.setParameter("user", userName);
		if (StringUtils.isNotBlank(processDefId)) {
			sql.setParameter("processDefId", processDefId);
			if (StringUtils.isNotBlank(activityDefId)) {
				sql.setParameter("activityDefId", activityDefId);
			}
		}
	}

	private void addScalars(SQLQuery sql) {
		sql.addScalar("activity", StandardBasicTypes.LONG);
		sql.addScalar("activityid", StandardBasicTypes.STRING);
		sql.addScalar("activityprocessid", StandardBasicTypes.STRING);
		sql.addScalar("activityprocessdefname", StandardBasicTypes.STRING);
		sql.addScalar("isaccepted", StandardBasicTypes.INTEGER);
		sql.addScalar(NativeDatabase.getSharkObjectVersionColumnName(), StandardBasicTypes.INTEGER);
	}

	/**
	 * Lists the user's assignments joined to their process, process definition and activity;
	 * activityDefId is only applied when processDefId is not blank.
	 */
	private String buildQuery(String processDefId, String activityDefId, String userName) {
		StringBuilder sb = new StringBuilder();
		sb.append("select ast.activity,ast.activityid,ast.activityprocessid,ast.activityprocessdefname, ");
		sb.append("ast.isaccepted,ast.");
		sb.append(NativeDatabase.getSharkObjectVersionColumnName());
		sb.append(" from assignmentstable ast ");
		sb.append("join processes p on p.id=ast.activityprocessid ");
		sb.append("join processdefinitions pd on pd." + SharkUtils.getSharkIdColumn() + "=p.processdefinition ");
		sb.append("join activities a on a." + SharkUtils.getSharkIdColumn() + "=ast.activity ");
		sb.append("where ast.resourceid=:user ");
		if (StringUtils.isNotBlank(processDefId)) {
			sb.append(" and pd.processdefinitionid=:processDefId ");
			if (StringUtils.isNotBlank(activityDefId)) {
				sb.append(" and a.activitydefinitionid=:activityDefId ");
			}
		}
		return sb.toString();
	}

	/**
	 * Assigns the activity to the user as well, through the engine (the user's engine resource is
	 * made if missing); an assignment the user already holds stays as it is.
	 */
	@Override
	@SharkTransactional
	public void assignActivityToUser(String processId, String activityId, String userName) throws Exception {
		// Uses the caller's engine transaction, so the resource and assignment are made inside it,
		// unlike createResource, which commits its own.
		SharkTransaction st = sharkTransactionManager.getSharkTransaction();
		ObjectFactory factory = SharkEngineManager.getInstance().getObjectFactory();
		WfResourceInternal resource = SharkUtilities.getResource(st, userName);
		if (resource == null) {
			resource = factory.createResource(st, userName);
		}
		// Only a missing assignment for this activity is created.
		if (resource.getAssignment(st, processId, activityId) == null) {
			WfActivityInternal activity = SharkUtilities.getActivity(st, processId, activityId);
			log.debug("Przypisano zadanie: " + activityId + " do użytkownika: " + userName);
			factory.createAssignment(st, activity, resource);
		}
	}

	@Override
	@SharkTransactional
	public boolean isAssignedToUser(String processId, String activityId, String userName) {
		try {
			// True when the engine finds an assignment of this activity to the user; engine errors
			// become ServiceException.
			return SharkUtilities.getAssignment(sharkTransactionManager.getSharkTransaction(), processId, activityId, userName) != null;
		} catch (BaseException e) {
			throw new ServiceException(e);
		}
	}
}
