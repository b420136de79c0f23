/*
 * Serves the activity operations of the workflow layer by combining the Shark engine API with
 * Hibernate criteria and native SQL over the engine's and the application's tables. openActivity
 * connects to the engine's ExecutionAdministration inside the current Shark transaction, checks
 * the user's assignment and the activity's state, and moves the activity to open.running. It then
 * records an ActivatedTime row, and in its finally block disconnects and unlocks the engine's
 * processes. The context methods connect the same way, as the engine's default administrator.
 * Delegations and activation times go through CustomService instances from ServiceFactory. The
 * task-list methods assemble SQL from shared fragments, whose column order, named parameters and
 * filters must stay in step between each list query and its count query.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.support.CustomService;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivatedTime;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityAcceptor;
import com.valdador.pwfl.workflow.activity.ActivityAssignment;
import com.valdador.pwfl.workflow.activity.ActivityAssignmentDao;
import com.valdador.pwfl.workflow.activity.ActivityDao;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.workflow.activities.ActivityStatusType;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Primary
@Service("activityService")
public class ActivityServiceImpl extends BaseFinderImpl<Activity, Long, ActivityDao> implements ActivityService {

    /**
     * Performs the acceptation in acceptActivity; this service only wraps that call in a Shark
     * transaction.
     */
    @Autowired
    private ActivityAcceptor acceptor;
    /**
     * Persists state changes in changeState. It is injected separately from the inherited dao
     * field, although setDao receives the same type.
     */
    @Autowired
    private ActivityDao activityDao;

    @Autowired
    private ActivityAssignmentDao assignmentDao;

    /**
     * getActivity, and through it changeState, read activities through this finder, whichever
     * ActivityFinder bean is injected by type.
     */
    @Autowired
    private ActivityFinder af;

    /**
     * Runs the criteria query of getAssignments and every native SQL query built below.
     */
    @Autowired
    private QueryExecutor qu;

    private static final Logger log = LoggerFactory.getLogger(ActivityServiceImpl.class);

    @Autowired
    private SharkTransactionManager sharkTxManager;

    @Autowired
    public void setDao(ActivityDao dao) {
        this.dao = dao;
    }

    /**
     * Sets the inherited type field to the concrete ActivityEntity mapping, matching the cast that
     * changeState applies to what getActivity returns.
     */
    public ActivityServiceImpl() {
        type = ActivityEntity.class;
    }

    /**
     * Keeps one ActivatedTime per activity id as an upsert. The first call creates the row with
     * the current time, and later calls overwrite that time, so reopening an already running
     * activity moves its activation time forward.
     */
    private void setActivatedTime(String activityId) {
        CustomService<ActivatedTime, Long> service = ServiceFactory.getCustomService(ActivatedTime.class, Long.class);
        ActivatedTime at = service.getByField("activityId", activityId);
        if (at == null) {
            at = new ActivatedTime();
            at.setActivatedTime(new Date());
            at.setActivityId(activityId);
            service.save(at);
        } else {
            at.setActivatedTime(new Date());
            service.update(at);
        }
    }

    @Override
    @Transactional
    public Activity getActivity(String processId, String activityId, String... joins) {
        return af.getActivity(processId, activityId, joins);
    }

    /**
     * Throws only when both arguments are empty; either one alone filters by that field. With
     * activityId "A1" and an empty user name, any delegation of A1 may come back, because the list
     * is not ordered and only its first element is returned. When nothing matches, the result is
     * null.
     */
    @Override
    @Transactional
    public DelegatedActivity getActivityDelegation(String activityId, String delegatedUserName) {
        if (StringUtils.isEmpty(delegatedUserName) && StringUtils.isEmpty(activityId))
            throw new IllegalArgumentException("userName and activityId can't be null");
        CustomService<DelegatedActivity, Long> service = ServiceFactory.getCustomService(DelegatedActivity.class, Long.class);
        DetachedCriteria dc = DetachedCriteria.forClass(DelegatedActivity.class);
        if (!StringUtils.isEmpty(delegatedUserName)) {
            dc.add(Restrictions.eq("delegatedUser", delegatedUserName));
        }
        if (!StringUtils.isEmpty(activityId)) {
            dc.add(Restrictions.eq("activityId", activityId));
        }
        List<DelegatedActivity> list = service.findByCriteria(dc);
        if (list.isEmpty()) {
            return null;
        } else {
            return list.get(0);
        }
    }

    /**
     * Needs ea to be connected already, which openActivity does first. It answers false when the
     * engine has no assignment of the activity for this user, or when the user's resource does not
     * hold it among its work items. Any engine exception becomes ServiceException, which
     * openActivity's generic catch then handles.
     */
    private boolean doesUserIsAssignedToActivity(ExecutionAdministration ea, String processId, String activityId, String userName) {
        SharkTransaction sharkTransaction = sharkTxManager.getSharkTransaction();
        try {
            WfResource newResourcer = ea.getResource(sharkTransaction, userName);
            WfAssignment currentAssignment = SharkFunctions.GetWfAssignment(sharkTransaction, ea, processId, activityId, userName);
            if (currentAssignment == null || !newResourcer.is_member_of_work_items(sharkTransaction, currentAssignment)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * A null domain takes the password branch of the five-argument overload, so the given password
     * is checked by the engine.
     */
    @Override
    @SharkTransactional
    public void openActivity(String userName, String userPassword, String processId, String activityId) throws UserIsNotAssignedToActivityException,
            ActivityAlreadyCompletedException, ActivityIsSuspendedException {
        openActivity(null, userName, userPassword, processId, activityId);
    }

    /**
     * Order matters: connect, verify the assignment, fetch the activity, reject a suspended one,
     * switch any other non-running state to open.running, then record the activation time. The
     * three checked exceptions reach the caller unchanged. Everything else becomes
     * ServiceException after the engine caches are emptied.
     */
    @SharkTransactional
    public void openActivity(String domain, String userName, String userPassword, String processId, String activityId)
            throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException {
        SharkTransaction sharkTransaction = sharkTxManager.getSharkTransaction();
        ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
        try {
            // compareTo is case-sensitive here, so a domain written with different capitals takes
            // the empty-password branch.
            if (domain == null || domain.compareTo("plusworkflow") == 0)
                ea.connect(sharkTransaction, userName, userPassword, "KlientTestowy", null);
            else
                ea.connect(sharkTransaction, userName, "", "KlientTestowy", null);
            // The assignment is checked before the activity is looked up, so an unassigned user
            // gets UserIsNotAssignedToActivityException even when the activity no longer exists.
            if (!doesUserIsAssignedToActivity(ea, processId, activityId, userName))
                throw new UserIsNotAssignedToActivityException(
                        "Użytkownik: " + userName + " nie może wykonać tego zadania, ponieważ nie jest do niego przypisany.");
            WfActivity wfActivity = null;
            // Any failure of the lookup, not only a null result, is reported as
            // ActivityAlreadyCompletedException, so an activity the engine cannot find is treated
            // as completed.
            try {
                wfActivity = SharkFunctions.GetWfActivity(sharkTransaction, ea, processId, activityId);
                if (wfActivity == null)
                    throw new ActivityAlreadyCompletedException("Zadanie zostało już zaakceptowane");
            } catch (Exception e) {
                throw new ActivityAlreadyCompletedException("Zadanie zostało już zaakceptowane");
            }
            String activityState = wfActivity.state(sharkTransaction);
            // The suspended check is an exact, case-sensitive match and runs before the state
            // change. An activity in state open.not_running.suspended is therefore rejected
            // instead of being switched to running.
            if (activityState.compareTo("open.not_running.suspended") == 0) {
                throw new ActivityIsSuspendedException("Użytkownik: " + userName + " nie może wykonać tego zadania, gdyż jest ono zawieszone");
            }
            // Every state that is not open.running (ignoring case), for instance
            // open.not_running.not_started, is changed to open.running. An activity already
            // running is left as it is; only its activation time is refreshed.
            if (activityState.compareToIgnoreCase("open.running") != 0) {
                log.debug("Zmieniam status zadania na OPEN");
                try {
                    wfActivity.change_state(sharkTransaction, "open.running");
                    log.debug("Status zadania został zmieniony pomyślnie");
                } catch (Exception e) {
                    log.error("Błąd podczas zmiany statusu zadania", e);
                    throw new ServiceException(e);
                }
            }
            setActivatedTime(activityId);
        } catch (UserIsNotAssignedToActivityException e) {
            throw e;
        } catch (ActivityAlreadyCompletedException e) {
            throw e;
        } catch (ActivityIsSuspendedException e) {
            throw e;
        } catch (Exception e) {
            log.error("Nieznany błąd", e);
            try {
                Shark.getInstance().emptyCaches(sharkTransaction);
            } catch (Exception e1) {
                log.error(e1.getMessage(), e1);
            }
            throw new ServiceException(e);
        } finally {
            try {
                if (sharkTransaction != null && ea != null) {
                    ea.disconnect(sharkTransaction);
                }
            } catch (Exception e) {
                throw new ServiceException(e);
            }
            try {
                if (sharkTransaction != null) {
                    Shark.getInstance().unlockProcesses(sharkTransaction);
                }
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        }
    }

    /**
     * Connects as the engine's default administrator, so the caller needs no assignment, and
     * returns the activity's process context as the engine gives it. The credentials come from the
     * engine properties with every double quote removed, so a quoted value becomes the same text
     * without quotes. A missing property makes replaceAll fail inside the try, and that surfaces
     * as ServiceException.
     */
    @Override
    @SharkTransactional
    public Map<String, Object> getActivityContext(String processId, String activityId) {
        Map<String, Object> context = null;
        ExecutionAdministration ea = null;
        SharkTransaction st = sharkTxManager.getSharkTransaction();
        try {
            String username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
            String password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");

            ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            ea.connect(st, username, password, "KlientTestowy", null);
            WfActivity wfActivity = ea.getActivity(st, processId, activityId);
            context = wfActivity.process_context(st);
        } catch (Exception e) {
            throw new ServiceException("Nie udało się pobrać kontekst mapy", e);
        } finally {
            try {
                if (st != null && ea != null)
                    ea.disconnect(st);
            } catch (Exception e) {
                throw new ServiceException("Nieznany błąd", e);
            }
        }
        return context;
    }

    /**
     * Writes the map back with set_process_context under the same administrator connection as
     * getActivityContext. Errors are wrapped in ServiceException, and the session is closed in
     * finally.
     */
    @Override
    @SharkTransactional
    public void setActivityContext(String processId, String activityId, Map<String, Object> activityContext) {
        ExecutionAdministration ea = null;
        SharkTransaction st = sharkTxManager.getSharkTransaction();
        try {
            String username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
            String password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");

            ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            ea.connect(st, username, password, "KlientTestowy", null);
            WfActivity wfActivity = ea.getActivity(st, processId, activityId);
            wfActivity.set_process_context(st, activityContext);
        } catch (Exception e) {
            throw new ServiceException("Nie udało się pobrać kontekst mapy", e);
        } finally {
            try {
                if (st != null && ea != null)
                    ea.disconnect(st);
            } catch (Exception e) {
                throw new ServiceException("Nieznany błąd", e);
            }
        }
    }

    /**
     * Saves without checking for an existing delegation of the same activity and user, so several
     * rows may exist; getActivityDelegations returns them all in id order.
     */
    @Override
    @Transactional
    public void addActivityDelegation(DelegatedActivity da) {
        CustomService<DelegatedActivity, Long> service = ServiceFactory.getCustomService(DelegatedActivity.class, Long.class);
        service.save(da);
    }

    /**
     * Joins each assignment to its activity and projects the userName column, yielding one name
     * per matching assignment row.
     */
    @Transactional
    public List<String> getAssignments(String processId, String activityId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ActivityAssignment.class);
        dc.createAlias("activity", "activity");
        dc.add(Restrictions.eq("activity.activityId", activityId));
        dc.setProjection(Projections.property("userName"));
        return qu.findByCriteria(dc);
    }

    /**
     * The annotation opens the Shark transaction; the acceptation itself happens in
     * ActivityAcceptor.
     */
    @SharkTransactional
    public void acceptActivity(AcceptationDefinition definition) {
        acceptor.acceptActivity(definition);
    }

    /**
     * Reads the name from the process definition held by the engine, not from a running instance.
     * An unknown process definition id or activity definition id gives null.
     */
    @Override
    public String getActivityName(String processDefId, String activityDefId) {
        WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
        if (wp == null)
            return null;

        org.enhydra.shark.xpdl.elements.Activity act = wp.getActivity(activityDefId);
        if (act == null)
            return null;

        return act.getName();
    }

    /**
     * Compares the activity's current state with the requested one and writes only when they
     * differ, through activityDao.update. The result of getActivity is cast to ActivityEntity. A
     * null activity or a different implementation fails inside the try and reaches the caller as
     * ServiceException.
     */
    @Override
    @Transactional
    public void changeState(String processId, String activityId, ActivityState state) {
        log.debug("Zmiana stanu procesu:[{} {}] na {}", processId, activityId, state);
        try {
            ActivityEntity act = (ActivityEntity) getActivity(processId, activityId);
            log.debug("Aktualny stan zadania: {}", act.getState());

            if (act.getState() == state) {
                log.debug("Aktualny stan zadania jest taki sam jak wymagany.");
                return;
            } else {
                act.setState(state);
                activityDao.update(act);
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Opens the activity for the assigned user as automatic acceptation does, without the user's
     * password: like a user of an outside domain, the user connects to the engine with an empty one.
     */
    @Override
    @SharkTransactional
    public void openActivity(String userName, String processId, String activityId)
            throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException {
        openActivity(AUTOMATIC_DOMAIN, userName, "", processId, activityId);
    }

    /** Any domain other than plusworkflow: openActivity connects without a password. */
    private static final String AUTOMATIC_DOMAIN = "automatic";

    /**
     * Object ids of the three states that count as open in these lists: running, not started and
     * suspended. They are bound to the :states list and compared with the state column of the
     * activities table.
     */
    private static final List<Long> OPEN_STATES = Arrays.asList(ActivityState.RUNNING.getObjectId(),
            ActivityState.NOT_STARTED.getObjectId(), ActivityState.SUSPENDED.getObjectId());

    /**
     * The process definition ids of the user's valid assignments of activities in the given states,
     * with an optional extra condition on the activity (alias a) or assignment (alias ast).
     */
    private List<String> findProcessDefIdsOfAssignedActivities(String userName, List<Long> states, String extraCondition,
            Map<String, Object> extraParameters) {
        // The engine's object id column name depends on the database, so the joins are assembled
        // at runtime instead of written as a constant.
        String oid = NativeDatabase.getSharkObjectIdColumnName();
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct pd.processdefinitionid as processdefid from assignmentstable ast ");
        sb.append("join activities a on a.").append(oid).append("=ast.activity ");
        sb.append("join processes p on p.").append(oid).append("=a.process ");
        sb.append("join processdefinitions pd on pd.").append(oid).append("=p.processdefinition ");
        // Casting isvalid to varchar lets one test accept the flag whether the database stores it
        // as the number 1 or as the boolean true.
        sb.append("where ast.resourceid=:userName and cast(ast.isvalid as varchar) in ('1', 'true') and a.state in (:states) ");
        // extraCondition is inserted as raw SQL that may use alias a or ast. Any named parameter
        // it adds, other than :userName and :states (which are bound here), must arrive in
        // extraParameters.
        if (extraCondition != null) {
            sb.append("and ").append(extraCondition).append(' ');
        }
        sb.append("order by pd.processdefinitionid");
        SQLQuery sql = qu.createSQLQuery(sb.toString());
        sql.setParameter("userName", userName);
        sql.setParameterList("states", states);
        if (extraParameters != null) {
            for (Map.Entry<String, Object> e : extraParameters.entrySet()) {
                sql.setParameter(e.getKey(), e.getValue());
            }
        }
        // Declaring the scalar type makes list() return plain Strings, one per distinct process
        // definition id, in ascending order.
        sql.addScalar("processdefid", org.hibernate.type.StandardBasicTypes.STRING);
        return sql.list();
    }

    /**
     * The process definition ids of the activities whose newest acceptation status the user wrote,
     * of the given status types (all when null).
     */
    private List<String> findProcessDefIdsOfFinishedActivities(String userName, ActivityStatusType type) {
        String oid = NativeDatabase.getSharkObjectIdColumnName();
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct pd.processdefinitionid as processdefid from pm_activity_status s ");
        // Status rows refer to activities by their text ids, activity id and process id together,
        // not by the engine's object id.
        sb.append("join activities a on (s.activity_id=a.id and s.process_id=a.processid) ");
        sb.append("join processes p on p.").append(oid).append("=a.process ");
        sb.append("join processdefinitions pd on pd.").append(oid).append("=p.processdefinition ");
        // Only the newest status of each activity counts, and this user must have written it. An
        // activity whose newest status came from someone else is left out, even if the user set an
        // earlier one.
        sb.append("where s.status_author=:userName and s.status_is_newest=:newest ");
        if (type != null) {
            sb.append("and s.status_type=:type ");
        }
        sb.append("order by pd.processdefinitionid");
        SQLQuery sql = qu.createSQLQuery(sb.toString());
        sql.setParameter("userName", userName);
        sql.setParameter("newest", Boolean.TRUE);
        if (type != null) {
            sql.setParameter("type", type.getStatusCode());
        }
        sql.addScalar("processdefid", org.hibernate.type.StandardBasicTypes.STRING);
        return sql.list();
    }

    @Override
    @Transactional
    public List<String> getProcessDefIdsForOpenActivitiesAssignedToUser(String userName) {
        return findProcessDefIdsOfAssignedActivities(userName, OPEN_STATES, null, null);
    }

    @Override
    @Transactional
    public List<String> getProcessDefIdsForNewActivitiesAssignedToUser(String userName) {
        // New activities are those in the NOT_STARTED state alone.
        return findProcessDefIdsOfAssignedActivities(userName, Arrays.asList(ActivityState.NOT_STARTED.getObjectId()), null, null);
    }

    @Override
    @Transactional
    public List<String> getProcessDefIdsForRunningActivitiesAssignedToUser(String userName) {
        return findProcessDefIdsOfAssignedActivities(userName, Arrays.asList(ActivityState.RUNNING.getObjectId()), null, null);
    }

    @Override
    @Transactional
    public List<String> getProcessDefIdsForWaitingToStartActivitiesAssignedToUser(String userName) {
        // Waiting to start selects the SUSPENDED state alone.
        return findProcessDefIdsOfAssignedActivities(userName, Arrays.asList(ActivityState.SUSPENDED.getObjectId()), null, null);
    }

    /**
     * Activities the user holds because another user delegated them (a delegation row names the
     * user as the delegated one).
     */
    @Override
    @Transactional
    public List<String> getProcessDefIdsForActivitiesInSubstitutionAssignedToUser(String userName) {
        // The condition reuses :userName, so the user must both hold a valid assignment and be the
        // delegated user of a delegation row for the same activity id.
        return findProcessDefIdsOfAssignedActivities(userName, OPEN_STATES,
                "exists (select 1 from pm_delegated_activities d where d.activityid=a.id and d.delegateduser=:userName)", null);
    }

    /**
     * Open activities with a deadline of the engine that has passed.
     */
    @Override
    @Transactional
    public List<String> getProcessDefIdsForActivitiesWithExceededDeadlineAssignedToUser(String userName) {
        // now is bound as the current time in epoch milliseconds and compared numerically with
        // timelimit. A timelimit one unit below that value therefore already counts as exceeded.
        return findProcessDefIdsOfAssignedActivities(userName, OPEN_STATES,
                "exists (select 1 from deadlines dl where dl.activity=a." + NativeDatabase.getSharkObjectIdColumnName() + " and dl.timelimit<:now)",
                java.util.Collections.<String, Object> singletonMap("now", System.currentTimeMillis()));
    }

    @Override
    @Transactional
    public List<String> getProcessDefIdsForAllFinishedActivities(String userName) {
        // A null status type leaves out the status filter, so every status type is included.
        return findProcessDefIdsOfFinishedActivities(userName, null);
    }

    @Override
    @Transactional
    public List<String> getProcessDefIdsForFailedFinishedActivities(String userName) {
        return findProcessDefIdsOfFinishedActivities(userName, ActivityStatusType.FAILED);
    }

    @Override
    @Transactional
    public List<String> getProcessDefIdsForSuccessfulFinishedActivities(String userName) {
        return findProcessDefIdsOfFinishedActivities(userName, ActivityStatusType.SUCCESSFUL);
    }

    @Override
    @Transactional
    public List<String> getProcessDefIdsForProcessingFinishedActivities(String userName) {
        return findProcessDefIdsOfFinishedActivities(userName, ActivityStatusType.PROCESSING);
    }

    /**
     * Unlike getActivityDelegation, both filters always apply, and the rows come back ordered by
     * ascending id.
     */
    @Override
    @Transactional
    public List<DelegatedActivity> getActivityDelegations(String activityId, String delegatedUserName) {
        CustomService<DelegatedActivity, Long> service = ServiceFactory.getCustomService(DelegatedActivity.class, Long.class);
        DetachedCriteria dc = DetachedCriteria.forClass(DelegatedActivity.class);
        dc.add(Restrictions.eq("activityId", activityId));
        dc.add(Restrictions.eq("delegatedUser", delegatedUserName));
        dc.addOrder(Order.asc("id"));
        return service.findByCriteria(dc);
    }
    // the user's task lists by state, read from the engine's tables (a page and the number of all)

    private static final String OPEN_FROM = "from assignmentstable ast "
            + "join activities a on a.%1$s=ast.activity "
            + "join processes p on p.%1$s=a.process "
            + "join processdefinitions pd on pd.%1$s=p.processdefinition "
            + "where ast.resourceid=:userName and cast(ast.isvalid as varchar) in ('1', 'true') and a.state in (:states) ";

    /**
     * %1$s appears several times and is filled with the engine's object id column by String.format
     * in finishedFrom. Finished rows join activities by their text ids, and the where clause keeps
     * only the user's newest statuses, so :userName and :newest must always be bound.
     */
    private static final String FINISHED_FROM = "from pm_activity_status s "
            + "join activities a on (s.activity_id=a.id and s.process_id=a.processid) "
            + "join processes p on p.%1$s=a.process "
            + "join processdefinitions pd on pd.%1$s=p.processdefinition "
            + "where s.status_author=:userName and s.status_is_newest=:newest ";

    /**
     * The alias order fixes the row indexes that fillActivity reads, from processid at 0 to state
     * at 8. Callers append activitydate as index 9 and, for finished lists, statustype as 10.
     * addActivityScalars declares the types in the same order, so changing one without the others
     * misaligns every field.
     */
    private static final String ACTIVITY_COLUMNS = "a.processid as processid, a.id as activityid, pd.packageid as packageid, "
            + "pd.processdefinitionid as processdefid, a.activitydefinitionid as activitydefid, p.name as processname, "
            + "p.description as processdescription, a.name as activityname, a.state as state";

    /**
     * Same test as in getProcessDefIdsForActivitiesInSubstitutionAssignedToUser; it relies on
     * :userName, which setCommonParameters already binds.
     */
    private static final String SUBSTITUTION_CONDITION =
            "exists (select 1 from pm_delegated_activities d where d.activityid=a.id and d.delegateduser=:userName)";

    /**
     * %s takes the engine's object id column; :now comes from deadlineParameters.
     */
    private static final String DEADLINE_CONDITION = "exists (select 1 from deadlines dl where dl.activity=a.%s and dl.timelimit<:now)";

    /** The column a list is sorted by: activityDate (the default), processName, processDescription or activityName. */
    private static String sortColumn(String sortBy, String dateColumn) {
        // sortBy itself is not copied into the SQL. A null or unrecognized value, such as "state",
        // falls through to the caller's date column.
        if ("processName".equals(sortBy)) {
            return "p.name";
        } else if ("processDescription".equals(sortBy)) {
            return "p.description";
        } else if ("activityName".equals(sortBy)) {
            return "a.name";
        }
        return dateColumn;
    }

    private static String orderBy(String sortBy, com.valdador.pwfl.search.SortDirection sortDirection, String dateColumn) {
        // Only ASC gives ascending; DESC, null or anything else gives descending. a.id is appended
        // in the same direction as a tie-breaker, so rows with equal sort values keep a fixed
        // order across pages. For example, processName with a null direction yields "order by
        // p.name desc, a.id desc".
        String direction = sortDirection == com.valdador.pwfl.search.SortDirection.ASC ? "asc" : "desc";
        return "order by " + sortColumn(sortBy, dateColumn) + " " + direction + ", a.id " + direction;
    }

    private static String processDefCondition(List<String> processDefinitionIds) {
        // Null or empty ids mean no filter, not an empty result. setCommonParameters applies the
        // same test, so the :processDefIds placeholder is bound exactly when this clause adds it.
        return processDefinitionIds == null || processDefinitionIds.isEmpty() ? "" : "and pd.processdefinitionid in (:processDefIds) ";
    }

    /**
     * :states is not bound here because finished queries do not use it; the assigned-activity
     * methods bind it themselves. extraParameters carries :now for deadlines, or :newest and :type
     * for finished lists.
     */
    private static void setCommonParameters(SQLQuery sql, String userName, List<String> processDefinitionIds, Map<String, Object> extraParameters) {
        sql.setParameter("userName", userName);
        if (processDefinitionIds != null && !processDefinitionIds.isEmpty()) {
            sql.setParameterList("processDefIds", processDefinitionIds);
        }
        if (extraParameters != null) {
            for (Map.Entry<String, Object> e : extraParameters.entrySet()) {
                sql.setParameter(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Types are declared in the order of ACTIVITY_COLUMNS. state is read as a Long so that
     * fillActivity can match it against the ActivityState object ids.
     */
    private static void addActivityScalars(SQLQuery sql) {
        for (String column : new String[] {"processid", "activityid", "packageid", "processdefid", "activitydefid", "processname",
                "processdescription", "activityname"}) {
            sql.addScalar(column, org.hibernate.type.StandardBasicTypes.STRING);
        }
        sql.addScalar("state", org.hibernate.type.StandardBasicTypes.LONG);
    }

    private static void fillActivity(com.valdador.pwfl.workflow.activity.UserActivity activity, Object[] row) {
        activity.setProcessId((String) row[0]);
        activity.setActivityId((String) row[1]);
        activity.setPackageId((String) row[2]);
        activity.setProcessDefId((String) row[3]);
        activity.setActivityDefId((String) row[4]);
        activity.setProcessName((String) row[5]);
        activity.setProcessDescription((String) row[6]);
        activity.setActivityName((String) row[7]);
        // The state is found by comparing each ActivityState's object id with the row's value; a
        // null or unknown value leaves the activity's state unset.
        for (ActivityState state : ActivityState.values()) {
            if (row[8] != null && state.getObjectId() == (Long) row[8]) {
                activity.setState(state);
            }
        }
    }

    /**
     * Either bound applies on its own. With start 20 and limit 10 the query returns rows 21 to 30
     * of the sorted result; with only limit 10, the first ten; with neither, all rows.
     */
    private static void applyPage(SQLQuery sql, Integer start, Integer limit) {
        if (start != null) {
            sql.setFirstResult(start);
        }
        if (limit != null) {
            sql.setMaxResults(limit);
        }
    }

    /** The process fields (variable id to its text value, in their order) of the given processes. */
    private Map<String, Map<String, String>> findProcessFields(java.util.Collection<String> processIds) {
        Map<String, Map<String, String>> fields = new java.util.HashMap<>();
        // An empty collection returns an empty map without querying, since an empty IN list would
        // make the SQL invalid.
        if (processIds.isEmpty()) {
            return fields;
        }
        // Only variables with a text value are read. Rows are ordered by process, then ordno, then
        // variable id, and the LinkedHashMap keeps that order for each process.
        SQLQuery sql = qu.createSQLQuery("select p.id as processid, d.variabledefinitionid as name, d.variablevaluevchar as value "
                + "from processdata d join processes p on p." + NativeDatabase.getSharkObjectIdColumnName() + "=d.process "
                + "where p.id in (:processIds) and d.variablevaluevchar is not null order by p.id, d.ordno, d.variabledefinitionid");
        sql.setParameterList("processIds", processIds);
        sql.addScalar("processid", org.hibernate.type.StandardBasicTypes.STRING);
        sql.addScalar("name", org.hibernate.type.StandardBasicTypes.STRING);
        sql.addScalar("value", org.hibernate.type.StandardBasicTypes.STRING);
        for (Object[] row : (List<Object[]>) sql.list()) {
            // If a process returns the same variable id twice, the later value replaces the
            // earlier one, but the entry keeps its first position.
            fields.computeIfAbsent((String) row[0], k -> new java.util.LinkedHashMap<>()).put((String) row[1], (String) row[2]);
        }
        return fields;
    }

    /** The users with a valid assignment of each of the given activities. */
    private Map<String, List<String>> findAssignees(java.util.Collection<String> activityIds) {
        Map<String, List<String>> assignees = new java.util.HashMap<>();
        if (activityIds.isEmpty()) {
            return assignees;
        }
        // Assignments are matched here by the activity's text id, the same value selected as
        // activityid in ACTIVITY_COLUMNS. They are ordered by user name, so each list comes out
        // alphabetical.
        SQLQuery sql = qu.createSQLQuery("select ast.activityid as activityid, ast.resourceid as resourceid from assignmentstable ast "
                + "where ast.activityid in (:activityIds) and cast(ast.isvalid as varchar) in ('1', 'true') order by ast.resourceid");
        sql.setParameterList("activityIds", activityIds);
        sql.addScalar("activityid", org.hibernate.type.StandardBasicTypes.STRING);
        sql.addScalar("resourceid", org.hibernate.type.StandardBasicTypes.STRING);
        for (Object[] row : (List<Object[]>) sql.list()) {
            assignees.computeIfAbsent((String) row[0], k -> new java.util.ArrayList<>()).add((String) row[1]);
        }
        return assignees;
    }

    /**
     * Runs one paged list query, then two batch queries for the assignees and the process fields
     * of exactly the activities on that page, whatever its size. When neither start nor limit is
     * given, all rows were fetched and their number is the total; otherwise a count query runs
     * with the same from clause and parameters. For 35 matches, start 0 with limit 10 gives ten
     * activities and total 35; no paging gives 35 activities and no count query.
     */
    private com.valdador.pwfl.search.CountedResult<com.valdador.pwfl.workflow.activity.UserActivity> findAssignedActivities(String userName,
            List<Long> states, String extraCondition, Map<String, Object> extraParameters, List<String> processDefinitionIds, Integer start,
            Integer limit, String sortBy, com.valdador.pwfl.search.SortDirection sortDirection) {
        String from = assignedFrom(extraCondition, processDefinitionIds);
        SQLQuery sql = qu.createSQLQuery("select " + ACTIVITY_COLUMNS + ", a.activated as activitydate " + from
                + orderBy(sortBy, sortDirection, "a.activated"));
        setCommonParameters(sql, userName, processDefinitionIds, extraParameters);
        sql.setParameterList("states", states);
        addActivityScalars(sql);
        sql.addScalar("activitydate", org.hibernate.type.StandardBasicTypes.LONG);
        applyPage(sql, start, limit);
        List<com.valdador.pwfl.workflow.activity.UserActivity> activities = new java.util.ArrayList<>();
        for (Object[] row : (List<Object[]>) sql.list()) {
            com.valdador.pwfl.workflow.activity.UserActivity activity = new com.valdador.pwfl.workflow.activity.UserActivity();
            fillActivity(activity, row);
            // The activated column holds epoch milliseconds, read as a Long and turned into a
            // Date; null stays null.
            activity.setActivityDate(row[9] != null ? new Date((Long) row[9]) : null);
            activities.add(activity);
        }
        Map<String, List<String>> assignees = findAssignees(activities.stream().map(a -> a.getActivityId()).collect(java.util.stream.Collectors.toSet()));
        Map<String, Map<String, String>> fields = findProcessFields(activities.stream().map(a -> a.getProcessId()).collect(java.util.stream.Collectors.toSet()));
        for (com.valdador.pwfl.workflow.activity.UserActivity activity : activities) {
            // Activities missing from the batch results get a fresh empty list or map, so neither
            // value is left null.
            activity.setAssignees(assignees.getOrDefault(activity.getActivityId(), new java.util.ArrayList<>()));
            activity.setProcessFields(fields.getOrDefault(activity.getProcessId(), new java.util.LinkedHashMap<>()));
        }
        long total = start == null && limit == null ? activities.size()
                : countAssignedActivities(userName, states, extraCondition, extraParameters, processDefinitionIds);
        return new com.valdador.pwfl.search.CountedResult<>(total, activities);
    }

    /**
     * Shares assignedFrom with findAssignedActivities but has no order or paging, so for equal
     * arguments its number matches that list's total. The public count methods call it directly.
     */
    private Long countAssignedActivities(String userName, List<Long> states, String extraCondition, Map<String, Object> extraParameters,
            List<String> processDefinitionIds) {
        String from = assignedFrom(extraCondition, processDefinitionIds);
        SQLQuery sql = qu.createSQLQuery("select count(*) as total " + from);
        setCommonParameters(sql, userName, processDefinitionIds, extraParameters);
        sql.setParameterList("states", states);
        sql.addScalar("total", org.hibernate.type.StandardBasicTypes.LONG);
        return (Long) sql.uniqueResult();
    }

    /**
     * Same flow as findAssignedActivities, with status_date as the default sort and no assignee
     * query: the assignee list holds just userName, the author of each row's newest status.
     * status_date is read as a timestamp. statustype is read as an Integer and converted by
     * ActivityStatusType.createActivityStatus, with null staying null.
     */
    private com.valdador.pwfl.search.CountedResult<com.valdador.pwfl.workflow.activity.FinishedUserActivity> findFinishedActivities(String userName,
            ActivityStatusType type, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy,
            com.valdador.pwfl.search.SortDirection sortDirection) {
        String from = finishedFrom(type, processDefinitionIds);
        SQLQuery sql = qu.createSQLQuery("select " + ACTIVITY_COLUMNS + ", s.status_date as activitydate, s.status_type as statustype "
                + from + orderBy(sortBy, sortDirection, "s.status_date"));
        setCommonParameters(sql, userName, processDefinitionIds, finishedParameters(type));
        addActivityScalars(sql);
        sql.addScalar("activitydate", org.hibernate.type.StandardBasicTypes.TIMESTAMP);
        sql.addScalar("statustype", org.hibernate.type.StandardBasicTypes.INTEGER);
        applyPage(sql, start, limit);
        List<com.valdador.pwfl.workflow.activity.FinishedUserActivity> activities = new java.util.ArrayList<>();
        for (Object[] row : (List<Object[]>) sql.list()) {
            com.valdador.pwfl.workflow.activity.FinishedUserActivity activity = new com.valdador.pwfl.workflow.activity.FinishedUserActivity();
            fillActivity(activity, row);
            activity.setActivityDate((Date) row[9]);
            activity.setStatusType(row[10] != null ? ActivityStatusType.createActivityStatus((Integer) row[10]) : null);
            activity.setAssignees(new java.util.ArrayList<>(Arrays.asList(userName)));
            activities.add(activity);
        }
        Map<String, Map<String, String>> fields = findProcessFields(activities.stream().map(a -> a.getProcessId()).collect(java.util.stream.Collectors.toSet()));
        for (com.valdador.pwfl.workflow.activity.FinishedUserActivity activity : activities) {
            activity.setProcessFields(fields.getOrDefault(activity.getProcessId(), new java.util.LinkedHashMap<>()));
        }
        long total = start == null && limit == null ? activities.size() : countFinishedActivities(userName, type, processDefinitionIds);
        return new com.valdador.pwfl.search.CountedResult<>(total, activities);
    }

    /** The from and where clauses of the assigned activities' list and of their count. */
    private static String assignedFrom(String extraCondition, List<String> processDefinitionIds) {
        // The extra condition comes before the process definition filter. With no extra condition
        // and ids [X], the result is OPEN_FROM plus "and pd.processdefinitionid in
        // (:processDefIds) ". Both additions rely on the trailing space that each fragment ends
        // with.
        return String.format(OPEN_FROM, NativeDatabase.getSharkObjectIdColumnName())
                + (extraCondition != null ? "and " + extraCondition + " " : "") + processDefCondition(processDefinitionIds);
    }

    /** The from and where clauses of the finished activities' list and of their count. */
    private static String finishedFrom(ActivityStatusType type, List<String> processDefinitionIds) {
        // The type clause is added under the same null test that finishedParameters uses to bind
        // :type.
        return String.format(FINISHED_FROM, NativeDatabase.getSharkObjectIdColumnName())
                + (type != null ? "and s.status_type=:type " : "") + processDefCondition(processDefinitionIds);
    }

    /**
     * :newest is bound in every case, :type only when a type is given.
     */
    private static Map<String, Object> finishedParameters(ActivityStatusType type) {
        Map<String, Object> parameters = new java.util.HashMap<>();
        parameters.put("newest", Boolean.TRUE);
        if (type != null) {
            parameters.put("type", type.getStatusCode());
        }
        return parameters;
    }

    private Long countFinishedActivities(String userName, ActivityStatusType type, List<String> processDefinitionIds) {
        String from = finishedFrom(type, processDefinitionIds);
        SQLQuery sql = qu.createSQLQuery("select count(*) as total " + from);
        setCommonParameters(sql, userName, processDefinitionIds, finishedParameters(type));
        sql.addScalar("total", org.hibernate.type.StandardBasicTypes.LONG);
        return (Long) sql.uniqueResult();
    }

    /**
     * The time is read on each call. findAssignedActivities hands one map to both its list and its
     * count query, so both compare with the same instant; a separate count call reads a new time
     * and may differ.
     */
    private static Map<String, Object> deadlineParameters() {
        return java.util.Collections.<String, Object> singletonMap("now", System.currentTimeMillis());
    }

    private static String deadlineCondition() {
        return String.format(DEADLINE_CONDITION, NativeDatabase.getSharkObjectIdColumnName());
    }

    @Override
    @Transactional
    public com.valdador.pwfl.search.CountedResult<com.valdador.pwfl.workflow.activity.UserActivity> getOpenActivitiesAssignedToUser(String userName,
            List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, com.valdador.pwfl.search.SortDirection sortDirection) {
        // Open lists combine the three states of OPEN_STATES with no extra condition.
        return findAssignedActivities(userName, OPEN_STATES, null, null, processDefinitionIds, start, limit, sortBy, sortDirection);
    }

    @Override
    @Transactional
    public com.valdador.pwfl.search.CountedResult<com.valdador.pwfl.workflow.activity.UserActivity> getNewActivitiesAssignedToUser(String userName,
            List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, com.valdador.pwfl.search.SortDirection sortDirection) {
        return findAssignedActivities(userName, Arrays.asList(ActivityState.NOT_STARTED.getObjectId()), null, null, processDefinitionIds, start,
                limit, sortBy, sortDirection);
    }

    @Override
    @Transactional
    public com.valdador.pwfl.search.CountedResult<com.valdador.pwfl.workflow.activity.UserActivity> getRunningActivitiesAssignedToUser(String userName,
            List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, com.valdador.pwfl.search.SortDirection sortDirection) {
        return findAssignedActivities(userName, Arrays.asList(ActivityState.RUNNING.getObjectId()), null, null, processDefinitionIds, start,
                limit, sortBy, sortDirection);
    }

    @Override
    @Transactional
    public com.valdador.pwfl.search.CountedResult<com.valdador.pwfl.workflow.activity.UserActivity> getWaitingToStartActivitiesAssignedToUser(
            String userName, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy,
            com.valdador.pwfl.search.SortDirection sortDirection) {
        return findAssignedActivities(userName, Arrays.asList(ActivityState.SUSPENDED.getObjectId()), null, null, processDefinitionIds, start,
                limit, sortBy, sortDirection);
    }

    @Override
    @Transactional
    public com.valdador.pwfl.search.CountedResult<com.valdador.pwfl.workflow.activity.UserActivity> getActivitiesInSubstitutionAssignedToUser(
            String userName, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy,
            com.valdador.pwfl.search.SortDirection sortDirection) {
        return findAssignedActivities(userName, OPEN_STATES, SUBSTITUTION_CONDITION, null, processDefinitionIds, start, limit, sortBy,
                sortDirection);
    }

    @Override
    @Transactional
    public com.valdador.pwfl.search.CountedResult<com.valdador.pwfl.workflow.activity.UserActivity> getOpenActivitiesWithExceededDeadlineAssignedToUser(
            String userName, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy,
            com.valdador.pwfl.search.SortDirection sortDirection) {
        // The deadline condition and its :now parameter are built fresh for this call.
        return findAssignedActivities(userName, OPEN_STATES, deadlineCondition(), deadlineParameters(), processDefinitionIds, start, limit,
                sortBy, sortDirection);
    }

    @Override
    @Transactional
    public com.valdador.pwfl.search.CountedResult<com.valdador.pwfl.workflow.activity.FinishedUserActivity> getAllFinishedActivitiesForUser(
            String userName, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy,
            com.valdador.pwfl.search.SortDirection sortDirection) {
        // A null type lists finished activities of every status type.
        return findFinishedActivities(userName, null, processDefinitionIds, start, limit, sortBy, sortDirection);
    }

    @Override
    @Transactional
    public com.valdador.pwfl.search.CountedResult<com.valdador.pwfl.workflow.activity.FinishedUserActivity> getFailedFinishedActivitiesForUser(
            String userName, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy,
            com.valdador.pwfl.search.SortDirection sortDirection) {
        return findFinishedActivities(userName, ActivityStatusType.FAILED, processDefinitionIds, start, limit, sortBy, sortDirection);
    }

    @Override
    @Transactional
    public com.valdador.pwfl.search.CountedResult<com.valdador.pwfl.workflow.activity.FinishedUserActivity> getSuccessfulFinishedActivitiesForUser(
            String userName, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy,
            com.valdador.pwfl.search.SortDirection sortDirection) {
        return findFinishedActivities(userName, ActivityStatusType.SUCCESSFUL, processDefinitionIds, start, limit, sortBy, sortDirection);
    }

    @Override
    @Transactional
    public com.valdador.pwfl.search.CountedResult<com.valdador.pwfl.workflow.activity.FinishedUserActivity> getProcessingFinishedActivitiesForUser(
            String userName, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy,
            com.valdador.pwfl.search.SortDirection sortDirection) {
        return findFinishedActivities(userName, ActivityStatusType.PROCESSING, processDefinitionIds, start, limit, sortBy, sortDirection);
    }

    @Override
    @Transactional
    public Long countOpenActivitiesAssignedToUser(String userName, List<String> processDefinitionIds) {
        // Only the count query runs; for the same arguments it gives the total that
        // getOpenActivitiesAssignedToUser reports when paging.
        return countAssignedActivities(userName, OPEN_STATES, null, null, processDefinitionIds);
    }

    @Override
    @Transactional
    public Long countNewActivitiesAssignedToUser(String userName, List<String> processDefinitionIds) {
        return countAssignedActivities(userName, Arrays.asList(ActivityState.NOT_STARTED.getObjectId()), null, null, processDefinitionIds);
    }

    @Override
    @Transactional
    public Long countRunningActivitiesAssignedToUser(String userName, List<String> processDefinitionIds) {
        return countAssignedActivities(userName, Arrays.asList(ActivityState.RUNNING.getObjectId()), null, null, processDefinitionIds);
    }

    @Override
    @Transactional
    public Long countWaitingToStartActivitiesAssignedToUser(String userName, List<String> processDefinitionIds) {
        return countAssignedActivities(userName, Arrays.asList(ActivityState.SUSPENDED.getObjectId()), null, null, processDefinitionIds);
    }

    @Override
    @Transactional
    public Long countActivitiesInSubstitutionAssignedToUser(String userName, List<String> processDefinitionIds) {
        return countAssignedActivities(userName, OPEN_STATES, SUBSTITUTION_CONDITION, null, processDefinitionIds);
    }

    @Override
    @Transactional
    public Long countOpenActivitiesWithExceededDeadlineAssignedToUser(String userName, List<String> processDefinitionIds) {
        return countAssignedActivities(userName, OPEN_STATES, deadlineCondition(), deadlineParameters(), processDefinitionIds);
    }

    @Override
    @Transactional
    public Long countAllFinishedActivitiesForUser(String userName, List<String> processDefinitionIds) {
        return countFinishedActivities(userName, null, processDefinitionIds);
    }

    @Override
    @Transactional
    public Long countFailedFinishedActivitiesForUser(String userName, List<String> processDefinitionIds) {
        return countFinishedActivities(userName, ActivityStatusType.FAILED, processDefinitionIds);
    }

    @Override
    @Transactional
    public Long countSuccessfulFinishedActivitiesForUser(String userName, List<String> processDefinitionIds) {
        return countFinishedActivities(userName, ActivityStatusType.SUCCESSFUL, processDefinitionIds);
    }

    @Override
    @Transactional
    public Long countProcessingFinishedActivitiesForUser(String userName, List<String> processDefinitionIds) {
        return countFinishedActivities(userName, ActivityStatusType.PROCESSING, processDefinitionIds);
    }
}
