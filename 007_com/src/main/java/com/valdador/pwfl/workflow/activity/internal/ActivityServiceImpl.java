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

    @Autowired
    private ActivityAcceptor acceptor;
    @Autowired
    private ActivityDao activityDao;

    @Autowired
    private ActivityAssignmentDao assignmentDao;

    @Autowired
    private ActivityFinder af;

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
     * Sets the entity class the base finder queries with, ActivityEntity rather than the Activity
     * interface.
     */
    public ActivityServiceImpl() {
        type = ActivityEntity.class;
    }

    /**
     * Keeps one ActivatedTime row per activity id: creates it on first open, otherwise moves its
     * time to now.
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

    @Override
    @Transactional
    public DelegatedActivity getActivityDelegation(String activityId, String delegatedUserName) {
        // Throws only when both arguments are empty; with one given, the match is on that field
        // alone, so several rows may match and only the first is returned.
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
     * True only when the user has an assignment for this activity and the user's resource is a
     * member of that work item. Any Shark failure becomes a ServiceException.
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

    @Override
    @SharkTransactional
    public void openActivity(String userName, String userPassword, String processId, String activityId) throws UserIsNotAssignedToActivityException,
            ActivityAlreadyCompletedException, ActivityIsSuspendedException {
        openActivity(null, userName, userPassword, processId, activityId);
    }

    /**
     * A null domain or "plusworkflow" logs in with the given password; any other domain logs in
     * with an empty password. Order: connect, check assignment, load the activity, reject a
     * suspended one, move it to open.running if needed, then record the activation time.
     */
    @SharkTransactional
    public void openActivity(String domain, String userName, String userPassword, String processId, String activityId)
            throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException {
        SharkTransaction sharkTransaction = sharkTxManager.getSharkTransaction();
        ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
        try {
            if (domain == null || domain.compareTo("plusworkflow") == 0)
                ea.connect(sharkTransaction, userName, userPassword, "KlientTestowy", null);
            else
                ea.connect(sharkTransaction, userName, "", "KlientTestowy", null);
            if (!doesUserIsAssignedToActivity(ea, processId, activityId, userName))
                throw new UserIsNotAssignedToActivityException(
                        "Użytkownik: " + userName + " nie może wykonać tego zadania, ponieważ nie jest do niego przypisany.");
            WfActivity wfActivity = null;
            // Any failure to load the activity, not only a missing one, is reported as already
            // completed.
            try {
                wfActivity = SharkFunctions.GetWfActivity(sharkTransaction, ea, processId, activityId);
                if (wfActivity == null)
                    throw new ActivityAlreadyCompletedException("Zadanie zostało już zaakceptowane");
            } catch (Exception e) {
                throw new ActivityAlreadyCompletedException("Zadanie zostało już zaakceptowane");
            }
            String activityState = wfActivity.state(sharkTransaction);
            if (activityState.compareTo("open.not_running.suspended") == 0) {
                throw new ActivityIsSuspendedException("Użytkownik: " + userName + " nie może wykonać tego zadania, gdyż jest ono zawieszone");
            }
            // An activity already running is left as it is; its activation time is still refreshed
            // below.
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
                // On an unexpected error the Shark caches are emptied; a failure there is only
                // logged so the original cause is the one rethrown.
                Shark.getInstance().emptyCaches(sharkTransaction);
            } catch (Exception e1) {
                log.error(e1.getMessage(), e1);
            }
            throw new ServiceException(e);
        } finally {
            // Disconnect and process unlock run on every path. A disconnect failure throws and
            // skips the unlock, and an exception here replaces any exception already in flight.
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

    @Override
    @SharkTransactional
    public Map<String, Object> getActivityContext(String processId, String activityId) {
        Map<String, Object> context = null;
        ExecutionAdministration ea = null;
        SharkTransaction st = sharkTxManager.getSharkTransaction();
        try {
            // Connects as the configured default administrator with double quotes stripped from
            // the stored values; a missing property fails on replaceAll and is wrapped like any
            // other error.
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

    @Override
    @SharkTransactional
    public void setActivityContext(String processId, String activityId, Map<String, Object> activityContext) {
        ExecutionAdministration ea = null;
        SharkTransaction st = sharkTxManager.getSharkTransaction();
        try {
            // Same admin login as getActivityContext; the given map is written as the process
            // context of the activity.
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

    @Override
    @Transactional
    public void addActivityDelegation(DelegatedActivity da) {
        CustomService<DelegatedActivity, Long> service = ServiceFactory.getCustomService(DelegatedActivity.class, Long.class);
        service.save(da);
    }

    /**
     * Filters by activity id only; processId is not used in the query. Returns the user names
     * assigned to the activity.
     */
    @Transactional
    public List<String> getAssignments(String processId, String activityId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ActivityAssignment.class);
        dc.createAlias("activity", "activity");
        dc.add(Restrictions.eq("activity.activityId", activityId));
        dc.setProjection(Projections.property("userName"));
        return qu.findByCriteria(dc);
    }

    @SharkTransactional
    public void acceptActivity(AcceptationDefinition definition) {
        acceptor.acceptActivity(definition);
    }

    /**
     * Returns null when either the process definition or the activity definition cannot be found.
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

    @Override
    @Transactional
    public void changeState(String processId, String activityId, ActivityState state) {
        log.debug("Zmiana stanu procesu:[{} {}] na {}", processId, activityId, state);
        try {
            ActivityEntity act = (ActivityEntity) getActivity(processId, activityId);
            log.debug("Aktualny stan zadania: {}", act.getState());

            // Saves only when the state really changes; an unknown activity fails on getState and
            // comes back as a ServiceException.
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

    private static final List<Long> OPEN_STATES = Arrays.asList(ActivityState.RUNNING.getObjectId(),
            ActivityState.NOT_STARTED.getObjectId(), ActivityState.SUSPENDED.getObjectId());

    /**
     * The process definition ids of the user's valid assignments of activities in the given states,
     * with an optional extra condition on the activity (alias a) or assignment (alias ast).
     */
    private List<String> findProcessDefIdsOfAssignedActivities(String userName, List<Long> states, String extraCondition,
            Map<String, Object> extraParameters) {
        String oid = NativeDatabase.getSharkObjectIdColumnName();
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct pd.processdefinitionid as processdefid from assignmentstable ast ");
        sb.append("join activities a on a.").append(oid).append("=ast.activity ");
        sb.append("join processes p on p.").append(oid).append("=a.process ");
        sb.append("join processdefinitions pd on pd.").append(oid).append("=p.processdefinition ");
        sb.append("where ast.resourceid=:userName and cast(ast.isvalid as varchar) in ('1', 'true') and a.state in (:states) ");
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
        sb.append("join activities a on (s.activity_id=a.id and s.process_id=a.processid) ");
        sb.append("join processes p on p.").append(oid).append("=a.process ");
        sb.append("join processdefinitions pd on pd.").append(oid).append("=p.processdefinition ");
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
        return findProcessDefIdsOfAssignedActivities(userName, Arrays.asList(ActivityState.SUSPENDED.getObjectId()), null, null);
    }

    /**
     * Activities the user holds because another user delegated them (a delegation row names the
     * user as the delegated one).
     */
    @Override
    @Transactional
    public List<String> getProcessDefIdsForActivitiesInSubstitutionAssignedToUser(String userName) {
        return findProcessDefIdsOfAssignedActivities(userName, OPEN_STATES,
                "exists (select 1 from pm_delegated_activities d where d.activityid=a.id and d.delegateduser=:userName)", null);
    }

    /**
     * Open activities with a deadline of the engine that has passed.
     */
    @Override
    @Transactional
    public List<String> getProcessDefIdsForActivitiesWithExceededDeadlineAssignedToUser(String userName) {
        return findProcessDefIdsOfAssignedActivities(userName, OPEN_STATES,
                "exists (select 1 from deadlines dl where dl.activity=a." + NativeDatabase.getSharkObjectIdColumnName() + " and dl.timelimit<:now)",
                java.util.Collections.<String, Object> singletonMap("now", System.currentTimeMillis()));
    }

    @Override
    @Transactional
    public List<String> getProcessDefIdsForAllFinishedActivities(String userName) {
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
}
