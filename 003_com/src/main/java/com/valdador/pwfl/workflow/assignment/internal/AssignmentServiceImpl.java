/*
 * Moves a user's open activity assignments to other users or to group members, and can assign a
 * single activity to a user. Every public transfer method ends in transferToUsers, which runs
 * inside a Shark transaction template. It reads the old user's rows from the assignments table,
 * narrowed by process definition and then by activity definition when these are given. For each
 * row it lifts any suspension and resets the activity to NOT_STARTED. It then assigns the activity
 * to each new user and to that user's substitutes for the process type, records a delegation,
 * restores the suspension, deletes the old user's assignment and notifies AssignmentHook
 * listeners. Engine resources for target users are created on demand when they do not exist yet.
 */
package com.valdador.pwfl.workflow.assignment.internal;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.support.SharkTransactionCallbackWithoutResult;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityDao;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.assignment.AssignmentHook;
import com.valdador.pwfl.workflow.assignment.AssignmentService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.working.ObjectFactory;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.api.internal.working.WfAssignmentInternal;
import org.enhydra.shark.api.internal.working.WfResourceInternal;
import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;

@Service
@Provides(AssignmentService.class)
public class AssignmentServiceImpl implements AssignmentService {
	
	private static Logger log = Logger.getLogger(AssignmentServiceImpl.class);
	
	@Autowired
	private QueryExecutor queryExecutor;
	
	@Autowired
	private UserService userService;
	
	@Autowired
	private UserFinder userFinder;
	
	@Autowired
	private ActivityService activityService;
	
	@Autowired
	private SubstitutionService substitutionService;
	
	@Autowired
	private ActivityDao activityDao;
	
	@Autowired
	private SharkTransactionManager sharkTransactionManager;
	
	@Autowired
	private HookRegistry hookRegistry;
	
	private ObjectFactory sharkObjectFactory;
	
    /**
     * The factory comes from the engine singleton, so the engine must already be initialised when
     * this bean is constructed; it creates every resource and assignment made here.
     */
    public AssignmentServiceImpl() {
        sharkObjectFactory = SharkEngineManager.getInstance().getObjectFactory();
    }

	@Transactional
	public void transferAllToUser(String oldUser,
			String newUser) {
		// Null process and activity definition ids add no filter in buildQuery, so every
		// assignment the old user holds is moved.
		transferToUser(null, null, oldUser, newUser);	
	}
	
	@Transactional
	public void transferAllToUsers(String oldUser,
			List<String> newUsers) {
		transferToUsers(null, null, oldUser, newUsers);	
	}
	
	@Transactional
	public void transferAllToGroup(String oldUser,
			String newGroup) throws GroupNotFoundException {
		// The single group is wrapped in a one-element list so that all group transfers take the
		// same path.
		transferAllToGroups(oldUser, Arrays.asList(newGroup));		
	}
	
	@Transactional
	public void transferAllToGroups(String oldUser, List<String> newGroups) 
			throws GroupNotFoundException {
		transferToGroups(null, null, oldUser, newGroups);
	}
	
	@Transactional
	public void transferToGroup(String processDefId, String activityDefId, 
			String oldUser, String newGroup) {
		transferToGroups(processDefId, activityDefId, oldUser, Arrays.asList(newGroup));
	}

	@Transactional
	public void transferToGroups(String processDefId, String activityDefId,
			String oldUser, List<String> newGroups) {
		List<String> users = this.userFinder.findUserNamesByGroups(newGroups);
		// Removing the old user keeps the task from being handed back to its current owner when
		// that user belongs to one of the target groups.
		users.remove(oldUser);
		// With no other users in the groups nothing changes: the old assignments stay in place and
		// no exception is raised.
		if (users.isEmpty()) {
			log.debug("Brak użytkowników docelowych w grupach: "+newGroups);
			return;
		}
		transferToUsers(processDefId, activityDefId, oldUser, users);
	}

	@Transactional
	public void transferToUser(String processDefId, String activityDefId, 
			String oldUser, String newUser) {
		transferToUsers(processDefId, activityDefId, oldUser, Arrays.asList(newUser));		
	}

	@Override
	@Transactional
	public void transferToUsers(final String processDefId, final String activityDefId,
			final String oldUser, final List<String> newUsers) {
		// Any failure inside the callback, including engine and database errors, reaches the
		// caller only as a ServiceException.
		try {
		    SharkTransactionTemplate tx = new SharkTransactionTemplate ();
            tx.execute(new SharkTransactionCallbackWithoutResult()
            {
                public void doInSharkTransactionWithoutResult(SharkTransaction st,
                        TransactionStatus status)  throws Exception
                {
                	// The assignment list is read once before the loop, so assignments created
                	// during the loop are not picked up again as rows to transfer.
                	List<Map<String, Object>> assignments = getAssignments(processDefId, activityDefId, oldUser);
                	for(Map<String, Object> assignment: assignments) {
                		transfer(processDefId, oldUser, newUsers, assignment, st);
                	}
                }
            });
		} catch(Exception e) {
			throw new ServiceException("Nie udało się przepisać zadań", e);
		}
	}

	@SharkTransactional
	public void assignActivityToUser(String processId, String activityId,
			String userName) throws Exception {
		// The transaction is taken from the manager, which relies on the @SharkTransactional
		// boundary having opened one. Unlike a transfer, this path writes no delegation record,
		// fires no hook and leaves the activity state unchanged.
		SharkTransaction st = sharkTransactionManager.getSharkTransaction();
		WfResourceInternal resource = getResource(st, userName);
		// Calling this again for a user who already holds the activity creates nothing, so the
		// method is idempotent.
		if (isNotAssigned(st, processId, activityId, resource)) {
			WfActivityInternal activity = SharkUtilities.getActivity(st, processId, activityId);
			log.debug("Przypisano zadanie: "+activityId+" do użytkownika: "+userName);
			sharkObjectFactory.createAssignment(st, activity, resource);
		}	
	}
	
	private void transfer(String processDefId, String oldUser, List<String> newUsers, 
			Map<String, Object> assignment, SharkTransaction st) throws Exception {		
		
		// These keys match the column aliases that addScalars registers.
		String activityId = assignment.get("activityid").toString();	
		String processId = assignment.get("activityprocessid").toString();
		// The result records whether the activity was suspended, so the suspension can be put back
		// once the new assignments exist.
		boolean wasSuspended = tryUnsuspendActivity(processId, activityId);
		
		WfActivityInternal activity = SharkUtilities.getActivity(st, processId, activityId);
		// The activity is reset even if the old user had already started it, so each new user
		// receives it as not started.
		activityService.changeState(processId, activityId, ActivityState.NOT_STARTED);
		
		// A set removes duplicates, so a person who is both a new user and a substitute is
		// notified once. For example, new users [a, b] where b substitutes for a give the
		// recipients {a, b}.
		Set<String> emailNotificationsRecipients = new HashSet<>();
		emailNotificationsRecipients.addAll(newUsers);
		
		
		for (String newUser : newUsers) {
			log.debug("Przekazywanie zadania: "+activityId+" od użytkownika: "+ oldUser +" do użytkownika: "+newUser);
			transfer(processId, activityId, activity, oldUser, newUser, st);
			// processDefId is the value passed to the public method, which is null for the
			// transfer-all variants.
			List<User> substituties = substitutionService.getSubstituteUsersForProcessType(newUser, processDefId);
			
			for(User substitute : substituties) {
				log.debug("Przekazywanie również do zastępcy: "+ substitute.getUserName());
				transfer(processId, activityId, activity, oldUser, substitute.getUserName(), st);
				emailNotificationsRecipients.add(substitute.getUserName());
			}
		}
		// Suspension is restored once every new user's and substitute's assignment exists, so the
		// activity ends suspended whenever it started that way.
		if (wasSuspended) {
			activityService.changeState(processId, activityId, ActivityState.SUSPENDED);
		}
		// The old assignment is removed only after the suspension has been restored.
		deleteSharkAssigmentForUser(oldUser, processId, activityId, st);
		// Listeners receive every new user and every substitute who was targeted, whether or not a
		// new assignment was actually created for them.
		hookRegistry.invoke(AssignmentHook.class).
			assignmentTransferred(processId, activityId, emailNotificationsRecipients);
	}

	/**
	 * Returns true only when the activity was SUSPENDED and has just been switched to RUNNING.
	 */
	private boolean tryUnsuspendActivity(String processId, String activityId) {
		Activity act = activityService.getActivity(processId, activityId);
		if (act.getState() == ActivityState.SUSPENDED) {
			activityService.changeState(processId, activityId, ActivityState.RUNNING);
			return true;
		}
		return false;		
	}

	private void deleteSharkAssigmentForUser(String userName, String processId, 
			String activityId, SharkTransaction st) throws Exception  {		
		try {
			WfAssignmentInternal assigment = SharkUtilities.getAssignment(
					st, processId, activityId, userName);
			// A missing assignment is not an error here, so nothing is deleted.
			if(assigment != null) {
				assigment.delete(st);
			}
		} catch(BaseException be) {
			// A BaseException caused by a NullPointerException is treated as "no assignment" and
			// ignored; any other BaseException is rethrown.
			if (be.getCause() == null || !(be.getCause() instanceof NullPointerException)) {
				throw be;
			}
		}
	}

	private void transfer(String processId, String activityId, 
			WfActivityInternal activity, String oldUser,
			String newUser, SharkTransaction st) throws Exception {
		WfResourceInternal resource = getResource(st, newUser);
		
		// Because of this check, duplicate names in the target list or repeated transfers create
		// neither a second assignment nor a second delegation record.
		if (isNotAssigned(st, processId, activityId, resource)) {
			sharkObjectFactory.createAssignment(st, activity, resource);
			addDelegatedActivity(activityId, oldUser, newUser);			
		}
	}

	private WfResourceInternal getResource(SharkTransaction st, String userName) throws BaseException {
		// The existing engine resource is reused when there is one; otherwise a resource is
		// created for the user name, so users unknown to the engine can still receive work.
		WfResourceInternal resource = SharkUtilities.getResource(st, userName);
		if (resource == null) {
			resource = sharkObjectFactory.createResource(st, userName);
		}
		return resource;
	}
	
	private boolean isNotAssigned(SharkTransaction st, String processId, String activityId, 
			WfResourceInternal resource) throws Exception {
		WfAssignmentInternal assignment = null;
		try {
			assignment = resource.getAssignment(st, processId, activityId);
			return (assignment == null);
		} catch(NullPointerException npe) {
			return true;
		}	
	}
	
	private void addDelegatedActivity(String aid, String oldUser, String newUser){
		// Records a hand-over from oldUser to newUser for one activity and marks it inactive; it
		// is saved through queryExecutor.
		DelegatedActivity da = new DelegatedActivity();
		da.setActivityId(aid);
		da.setUserId(oldUser);
		da.setDelegatedUser(newUser);
		da.setInactive(true);

		queryExecutor.save(da);
	}

	@Transactional
	public List<Map<String, Object>> getAssignments(String processDefId,
			String activityDefId, String userName) {
		// Returns one map per assignment row, keyed by the aliases declared in addScalars.
		String query = buildQuery(processDefId, activityDefId, userName);
		log.debug(query);
		SQLQuery sql = queryExecutor.createSQLQuery(query);
		addScalars(sql);
		setParameters(sql, processDefId, activityDefId, userName);
		// ALIAS_TO_ENTITY_MAP turns each row into a column-alias-to-value map instead of an Object
		// array.
		sql.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		return sql.list();
	}

	private void setParameters(SQLQuery sql, String processDefId,
			String activityDefId, String userName) {
		// The parameters set here must match exactly the placeholders that buildQuery emits. That
		// is why activityDefId is bound only when processDefId is also present.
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
		// The version column name depends on the database and must match the name that buildQuery
		// selects.
		sql.addScalar(NativeDatabase.getSharkObjectVersionColumnName(), StandardBasicTypes.INTEGER);
	}
	
	private String buildQuery(String processDefId, String activityDefId, String userName) {
		StringBuilder sb = new StringBuilder();
		sb.append("select ast.activity,ast.activityid,ast.activityprocessid,ast.activityprocessdefname, ");
		sb.append("ast.isaccepted,ast.");
		sb.append(NativeDatabase.getSharkObjectVersionColumnName());
		sb.append(" from assignmentstable ast ");
		sb.append("join processes p on p.id=ast.activityprocessid ");
		// The id column name for joins comes from SharkUtils rather than a fixed literal.
		sb.append("join processdefinitions pd on pd."+SharkUtils.getSharkIdColumn()+"=p.processdefinition ");
		sb.append("join activities a on a." + SharkUtils.getSharkIdColumn() +"=ast.activity ");
		sb.append("where ast.resourceid=:user " );
		
		// With processDefId "p1" and a blank activityDefId, only the user and process filters
		// apply. With a blank processDefId, a given activityDefId "a1" is ignored and all of the
		// user's assignments match.
		if (StringUtils.isNotBlank(processDefId)) {
			sb.append(" and pd.processdefinitionid=:processDefId ");
			if (StringUtils.isNotBlank(activityDefId)) {
				sb.append(" and a.activitydefinitionid=:activityDefId ");
			}
		}
		
		return sb.toString();
	}
}
