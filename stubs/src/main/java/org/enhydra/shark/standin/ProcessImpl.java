// Part of the stand-in for the Shark workflow engine (no class of the engine itself): see Shark.java.
package org.enhydra.shark.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.timebase.UtcT;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.AlreadyRunning;
import org.enhydra.shark.api.client.wfmodel.CannotStart;
import org.enhydra.shark.api.client.wfmodel.HistoryNotAvailable;
import org.enhydra.shark.api.client.wfmodel.InvalidData;
import org.enhydra.shark.api.client.wfmodel.InvalidState;
import org.enhydra.shark.api.client.wfmodel.TransitionNotAllowed;
import org.enhydra.shark.api.client.wfmodel.UpdateNotAllowed;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfEventAudit;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfProcessMgr;
import org.enhydra.shark.api.client.wfmodel.WfRequester;
import org.enhydra.shark.api.internal.assignment.PerformerData;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.Transition;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.enhydra.shark.xpdl.elements.XPDLConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Part of the Shark workflow engine stand-in: a process instance. Starting it creates its
 * starting activities; an activity that completes follows its outgoing transitions (conditions
 * on the process variables, XOR split: the first that holds, AND split: all that hold, OTHERWISE
 * when none holds; AND join waits for every incoming transition). Route and block activities
 * complete at once, tool activities run their application (ToolRunner), sub-flow activities start
 * a sub-process, manual activities are assigned to users and wait. The process completes when no
 * activity is open.
 */
public class ProcessImpl implements WfProcess {

    private static final Logger log = LoggerFactory.getLogger(ProcessImpl.class);

    public static final String NOT_STARTED = "open.not_running.not_started";
    public static final String SUSPENDED = "open.not_running.suspended";
    public static final String RUNNING = "open.running";
    public static final String COMPLETED = "closed.completed";
    public static final String TERMINATED = "closed.terminated";
    public static final String ABORTED = "closed.aborted";

    final Engine engine;
    final String key;
    /** The definition and its package; changed only by Engine.moveProcess (to another version of the package). */
    WorkflowProcess def;
    Package pkg;
    final String requester;
    ActivityImpl parentActivity;
    long created;
    String name;
    String description;
    short priority = 3;
    String state = NOT_STARTED;
    long lastStateTime;
    LinkedHashMap<String, Object> context = new LinkedHashMap<String, Object>();
    List<ActivityImpl> activities = new ArrayList<ActivityImpl>();
    List<EventAuditImpl> history = new ArrayList<EventAuditImpl>();
    Map<String, Set<String>> arrivals = new HashMap<String, Set<String>>();
    /** The assignments (activity key + NUL + user) as last written to or read from the database; null without one. */
    Set<String> writtenAssignments;

    ProcessImpl(Engine engine, String key, WorkflowProcess def, String requester, ActivityImpl parentActivity) {
        this.engine = engine;
        this.key = key;
        this.def = def;
        this.pkg = def.getPackage();
        this.requester = requester;
        this.parentActivity = parentActivity;
        this.created = System.currentTimeMillis();
        this.lastStateTime = created;
        this.name = def.getName().isEmpty() ? def.getId() : def.getName();
        this.description = def.getProcessHeader().getDescription();
        for (Map.Entry<String, XMLCollectionElement> e : def.getAllVariables().entrySet()) {
            Object v = null;
            if (e.getValue() instanceof DataField) {
                DataField df = (DataField) e.getValue();
                v = initialValue(df.getDataType().getJavaType(), df.getInitialValue());
            }
            context.put(e.getKey(), v);
        }
        history.add(new EventAuditImpl(this, null, "processCreated", null, state));
    }

    static Object initialValue(String javaType, String init) {
        String s = init == null ? "" : init.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
        try {
            if (Long.class.getName().equals(javaType)) return s.isEmpty() ? null : Long.valueOf(s);
            if (Double.class.getName().equals(javaType)) return s.isEmpty() ? null : Double.valueOf(s);
            if (Boolean.class.getName().equals(javaType)) return s.isEmpty() ? Boolean.FALSE : Boolean.valueOf(s);
            if (String.class.getName().equals(javaType)) return s;
        } catch (NumberFormatException e) {
            log.warn("Initial value " + init + " is no " + javaType);
        }
        return null;
    }

    public String getMgrName() {
        return Engine.mgrName(pkg, def);
    }

    public WorkflowProcess getDefinition() {
        return def;
    }

    public String getRequesterUsername() {
        return requester;
    }

    public long getCreated() {
        return created;
    }

    ActivityImpl activity(String actKey) {
        synchronized (engine) {
            for (ActivityImpl a : activities) if (a.key.equals(actKey)) return a;
        }
        return null;
    }

    List<ActivityImpl> activitiesCopy() {
        synchronized (engine) {
            return new ArrayList<ActivityImpl>(activities);
        }
    }

    /** What restores this process as it is now (for a rollback). */
    Runnable snapshot() {
        final String s = state, n = name, d = description;
        final long lst = lastStateTime;
        final LinkedHashMap<String, Object> ctx = new LinkedHashMap<String, Object>(context);
        final List<ActivityImpl> acts = new ArrayList<ActivityImpl>(activities);
        final List<Runnable> actSnaps = new ArrayList<Runnable>();
        for (ActivityImpl a : acts) actSnaps.add(a.snapshot());
        final int h = history.size();
        final Set<String> written = writtenAssignments == null ? null : new LinkedHashSet<String>(writtenAssignments);
        final Map<String, Set<String>> arr = new HashMap<String, Set<String>>();
        for (Map.Entry<String, Set<String>> e : arrivals.entrySet()) arr.put(e.getKey(), new LinkedHashSet<String>(e.getValue()));
        return () -> {
            synchronized (engine) {
                state = s;
                name = n;
                description = d;
                lastStateTime = lst;
                context = ctx;
                activities = acts;
                for (Runnable r : actSnaps) r.run();
                while (history.size() > h) history.remove(history.size() - 1);
                arrivals = arr;
                writtenAssignments = written;
            }
        };
    }

    void setState(String newState) {
        String old = state;
        state = newState;
        lastStateTime = System.currentTimeMillis();
        history.add(new EventAuditImpl(this, null, "processStateChanged", old, newState));
    }

    // ---- flow ----

    void startFlow(SharkTransaction t) throws BaseException {
        setState(RUNNING);
        for (Activity a : def.getStartingActivities()) arrive(t, a, null);
        checkCompletion(t);
    }

    void arrive(SharkTransaction t, Activity target, Transition via) throws BaseException {
        if (target == null) return;
        if (via != null && "AND".equals(target.getJoinType())) {
            Set<String> got = arrivals.get(target.getId());
            if (got == null) arrivals.put(target.getId(), got = new LinkedHashSet<String>());
            got.add(via.getId());
            if (got.size() < target.getIncomingTransitions().size()) return;
            arrivals.remove(target.getId());
        } else if (via != null) {
            for (ActivityImpl a : activities) if (a.def == target && a.state.startsWith("open")) return;
        }
        ActivityImpl a = new ActivityImpl(this, engine.ids.incrementAndGet() + "_" + key + "_" + target.getId(), target);
        activities.add(a);
        history.add(new EventAuditImpl(this, a, "activityCreated", null, a.state));
        run(t, a);
    }

    void run(SharkTransaction t, ActivityImpl a) throws BaseException {
        switch (a.def.getActivityType()) {
            case XPDLConstants.ACTIVITY_TYPE_NO:
                assign(t, a);
                break;
            case XPDLConstants.ACTIVITY_TYPE_TOOL:
                a.setState(RUNNING);
                ToolRunner.run(t, a);
                if (a.def.isAutomaticFinish()) complete(t, a);
                break;
            case XPDLConstants.ACTIVITY_TYPE_SUBFLOW:
                a.setState(RUNNING);
                startSubFlow(t, a);
                break;
            default:
                complete(t, a);
        }
    }

    private void startSubFlow(SharkTransaction t, ActivityImpl a) throws BaseException {
        String subId = a.def.getSubFlow().getId();
        WorkflowProcess subDef = pkg.getWorkflowProcess(subId);
        if (subDef == null) {
            for (org.enhydra.shark.xpdl.elements.Package p : engine.xmlInterface().getAllPackages()) {
                if (p.getWorkflowProcess(subId) != null) subDef = p.getWorkflowProcess(subId);
            }
        }
        if (subDef == null) throw new BaseException("No process definition " + subId + " for the sub-flow of " + a.def.getId());
        boolean sync = !"ASYNCHR".equals(a.def.getSubFlow().getExecution());
        ProcessImpl sub = engine.createProcess(t, subDef, requester, sync ? a : null);
        a.subProcesses.add(sub.key);
        List<?> formals = subDef.getFormalParameters().toElements();
        List<?> actuals = a.def.getSubFlow().getActualParameters().toElements();
        for (int i = 0; i < formals.size() && i < actuals.size(); i++) {
            String var = ((org.enhydra.shark.xpdl.XMLElement) actuals.get(i)).toValue();
            String mode = ((org.enhydra.shark.xpdl.elements.FormalParameter) formals.get(i)).getMode();
            if (!"OUT".equals(mode)) sub.context.put(((XMLCollectionElement) formals.get(i)).getId(), context.get(var));
        }
        sub.startFlow(t);
        if (!sync && a.state.startsWith("open")) complete(t, a);
    }

    /** A synchronous sub-process has closed: its OUT values come back and the activity completes. */
    void subProcessClosed(SharkTransaction t, ActivityImpl a, ProcessImpl sub) throws BaseException {
        engine.touch(t, this);
        List<?> formals = sub.def.getFormalParameters().toElements();
        List<?> actuals = a.def.getSubFlow().getActualParameters().toElements();
        for (int i = 0; i < formals.size() && i < actuals.size(); i++) {
            String mode = ((org.enhydra.shark.xpdl.elements.FormalParameter) formals.get(i)).getMode();
            String var = ((org.enhydra.shark.xpdl.XMLElement) actuals.get(i)).toValue();
            if (!"IN".equals(mode) && context.containsKey(var)) context.put(var, sub.context.get(((XMLCollectionElement) formals.get(i)).getId()));
        }
        if (a.state.startsWith("open")) complete(t, a);
    }

    void assign(SharkTransaction t, ActivityImpl a) {
        String performer = a.def.getPerformer();
        Participant part = performer.isEmpty() ? null : def.getParticipant(performer);
        List<String> users = performer.isEmpty() ? new ArrayList<String>() : engine.usersOfParticipant(pkg.getId(), def.getId(), performer);
        if (users.isEmpty() && requester != null) users.add(requester);
        if (engine.assignmentManager != null) {
            try {
                // the process definition id only for a participant of the process, null for one of the package
                String pDefId = def.getParticipants().getParticipant(performer) != null ? def.getId() : null;
                PerformerData pd = new PerformerData(pkg.getId(), pDefId, performer, part == null);
                List<?> l = engine.assignmentManager.getAssignments(t, engine.engineName, key, a.key, new ArrayList<String>(users),
                        new ArrayList<String>(), requester, pd, new ArrayList<Object>());
                if (l != null) {
                    users = new ArrayList<String>();
                    for (Object o : l) if (o != null) users.add(o.toString());
                }
            } catch (Throwable e) {
                log.error("The assignment manager failed for activity " + a.key + "; the default assignment is used", e);
            }
        }
        for (String u : new LinkedHashSet<String>(users)) a.addAssignment(u);
    }

    void complete(SharkTransaction t, ActivityImpl a) throws BaseException {
        a.setState(COMPLETED);
        List<Transition> chosen = new ArrayList<Transition>();
        Transition otherwise = null;
        boolean and = "AND".equals(a.def.getSplitType());
        for (Transition tr : a.def.getOutgoingTransitions()) {
            String type = tr.getCondition().getType();
            if ("OTHERWISE".equals(type)) {
                otherwise = tr;
                continue;
            }
            if ("EXCEPTION".equals(type) || "DEFAULTEXCEPTION".equals(type)) continue;
            boolean holds;
            try {
                holds = ConditionEvaluator.evaluate(tr.getCondition().toValue(), context);
            } catch (IllegalArgumentException e) {
                log.warn("Condition of transition " + tr.getId() + " cannot be evaluated: " + e.getMessage());
                holds = false;
            }
            if (holds) {
                chosen.add(tr);
                if (!and) break;
            }
        }
        if (chosen.isEmpty() && otherwise != null) chosen.add(otherwise);
        for (Transition tr : chosen) arrive(t, tr.getToActivity(), tr);
        checkCompletion(t);
    }

    /**
     * A deadline of the activity has passed: it is raised once. A synchronous one terminates the
     * activity. The transitions of type EXCEPTION named by the deadline's exception (else those of
     * type DEFAULTEXCEPTION) are followed.
     */
    void raiseDeadline(SharkTransaction t, ActivityImpl a, int index, org.enhydra.shark.xpdl.elements.Deadline d) throws BaseException {
        a.raisedDeadlines.add(index);
        history.add(new EventAuditImpl(this, a, "deadlineRaised:" + d.getExceptionName(), a.state, a.state));
        if ("SYNCHR".equals(d.getExecution())) a.setState(TERMINATED);
        List<Transition> named = new ArrayList<Transition>(), defaults = new ArrayList<Transition>();
        for (Transition tr : a.def.getOutgoingTransitions()) {
            String type = tr.getCondition().getType();
            if ("EXCEPTION".equals(type) && tr.getCondition().toValue().equals(d.getExceptionName())) named.add(tr);
            else if ("DEFAULTEXCEPTION".equals(type)) defaults.add(tr);
        }
        for (Transition tr : named.isEmpty() ? defaults : named) arrive(t, tr.getToActivity(), tr);
        checkCompletion(t);
    }

    void checkCompletion(SharkTransaction t) throws BaseException {
        if (!RUNNING.equals(state)) return;
        for (ActivityImpl a : activities) if (a.state.startsWith("open")) return;
        setState(COMPLETED);
        if (parentActivity != null) parentActivity.process.subProcessClosed(t, parentActivity, this);
    }

    void close(SharkTransaction t, String closedState) throws BaseException {
        for (ActivityImpl a : activities) if (a.state.startsWith("open")) a.setState(closedState);
        setState(closedState);
        for (String sub : subProcessKeys()) {
            ProcessImpl p = engine.process(sub);
            if (p != null && p.state.startsWith("open")) {
                engine.touch(t, p);
                p.close(t, closedState);
            }
        }
    }

    private List<String> subProcessKeys() {
        List<String> res = new ArrayList<String>();
        for (ActivityImpl a : activities) res.addAll(a.subProcesses);
        return res;
    }

    // ---- WfProcess ----

    public String key() {
        return key;
    }

    public String key(SharkTransaction t) {
        return key;
    }

    public String name() {
        return name;
    }

    public String name(SharkTransaction t) {
        return name;
    }

    public void set_name(SharkTransaction t, String name) throws BaseException {
        engine.touch(t, this);
        this.name = name;
        engine.saved(t, this);
    }

    public String description() {
        return description;
    }

    public String description(SharkTransaction t) {
        return description;
    }

    public void set_description(SharkTransaction t, String description) throws BaseException {
        engine.touch(t, this);
        this.description = description;
        engine.saved(t, this);
    }

    public short priority() {
        return priority;
    }

    public short priority(SharkTransaction t) {
        return priority;
    }

    public String state() {
        return state;
    }

    public String state(SharkTransaction t) {
        return state;
    }

    public UtcT last_state_time() {
        return new UtcT(lastStateTime, 0, (short) 0, (short) 0);
    }

    public UtcT last_state_time(SharkTransaction t) {
        return last_state_time();
    }

    public WfProcessMgr manager() {
        return new ProcessMgrImpl(engine, getMgrName());
    }

    public WfProcessMgr manager(SharkTransaction t) {
        return manager();
    }

    public WfRequester requester() {
        return parentActivity != null ? parentActivity : requester == null ? null : engine.resource(requester, true);
    }

    public WfRequester requester(SharkTransaction t) {
        return requester();
    }

    public Map process_context() {
        synchronized (engine) {
            return new LinkedHashMap<String, Object>(context);
        }
    }

    public Map process_context(SharkTransaction t) {
        return process_context();
    }

    public void set_process_context(Map ctx) throws BaseException, InvalidData, UpdateNotAllowed {
        set_process_context(null, ctx);
    }

    /** Sets the given variables; a name the definition does not declare is refused (InvalidData). */
    public void set_process_context(SharkTransaction t, Map ctx) throws BaseException, InvalidData, UpdateNotAllowed {
        if (ctx == null) return;
        if (state.startsWith("closed")) throw new UpdateNotAllowed("Process " + key + " is closed");
        for (Object k : ctx.keySet()) {
            if (!context.containsKey(String.valueOf(k))) throw new InvalidData("Process " + def.getId() + " has no variable " + k);
        }
        engine.touch(t, this);
        synchronized (engine) {
            for (Object o : ctx.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                context.put(String.valueOf(e.getKey()), e.getValue());
            }
            history.add(new EventAuditImpl(this, null, "processContextChanged", state, state));
        }
        engine.saved(t, this);
    }

    public Map result() {
        Map<String, Object> res = new LinkedHashMap<String, Object>();
        synchronized (engine) {
            for (Object o : def.getFormalParameters().toElements()) {
                org.enhydra.shark.xpdl.elements.FormalParameter fp = (org.enhydra.shark.xpdl.elements.FormalParameter) o;
                if (!"IN".equals(fp.getMode())) res.put(fp.getId(), context.get(fp.getId()));
            }
        }
        return res;
    }

    public Map result(SharkTransaction t) {
        return result();
    }

    public WfActivityIterator get_activities_in_state(String st) throws BaseException, InvalidState {
        return get_activities_in_state(null, st);
    }

    /** The activities whose state is the given one or lies under it ("open" gives every open activity). */
    public WfActivityIterator get_activities_in_state(SharkTransaction t, String st) throws BaseException, InvalidState {
        // A state name that matches no activity, even one that is not a workflow state at all,
        // gives an empty iterator here. The OMG workflow interface declares InvalidState for a
        // state that is not valid.
        List<WfActivity> res = new ArrayList<WfActivity>();
        for (ActivityImpl a : activitiesCopy()) if (a.state.equals(st) || a.state.startsWith(st + ".")) res.add(a);
        return new Iterators.Activities(res);
    }

    public WfActivityIterator get_iterator_step() {
        return get_iterator_step(null);
    }

    public WfActivityIterator get_iterator_step(SharkTransaction t) {
        return new Iterators.Activities(new ArrayList<WfActivity>(activitiesCopy()));
    }

    public WfActivity[] get_sequence_step(int max) {
        return get_sequence_step(null, max);
    }

    public WfActivity[] get_sequence_step(SharkTransaction t, int max) {
        return Engine.first(activitiesCopy(), max).toArray(new WfActivity[0]);
    }

    public WfEventAudit[] get_sequence_history(int max) throws BaseException, HistoryNotAvailable {
        return get_sequence_history(null, max);
    }

    public WfEventAudit[] get_sequence_history(SharkTransaction t, int max) {
        synchronized (engine) {
            return Engine.first(new ArrayList<EventAuditImpl>(history), max).toArray(new WfEventAudit[0]);
        }
    }

    public void start() throws BaseException, CannotStart, AlreadyRunning {
        start(null);
    }

    public void start(SharkTransaction t) throws BaseException, CannotStart, AlreadyRunning {
        if (!NOT_STARTED.equals(state)) throw new AlreadyRunning("Process " + key + " is " + state);
        engine.touch(t, this);
        synchronized (engine) {
            startFlow(t);
        }
        engine.saved(t, this);
    }

    public void change_state(String newState) throws BaseException, InvalidState, TransitionNotAllowed {
        change_state(null, newState);
    }

    public void change_state(SharkTransaction t, String newState) throws BaseException, InvalidState, TransitionNotAllowed {
        if (state.startsWith("closed")) throw new TransitionNotAllowed("Process " + key + " is closed");
        engine.touch(t, this);
        synchronized (engine) {
            if (RUNNING.equals(newState)) {
                if (NOT_STARTED.equals(state)) startFlow(t);
                else if (SUSPENDED.equals(state)) setState(RUNNING);
            } else if (SUSPENDED.equals(newState)) {
                setState(SUSPENDED);
            } else if (TERMINATED.equals(newState) || ABORTED.equals(newState)) {
                close(t, newState);
            } else {
                throw new InvalidState("A process cannot be put in state " + newState);
            }
        }
        engine.saved(t, this);
    }

    public void terminate() throws BaseException {
        terminate(null);
    }

    public void terminate(SharkTransaction t) throws BaseException {
        closeAs(t, TERMINATED);
    }

    public void abort() throws BaseException {
        abort(null);
    }

    public void abort(SharkTransaction t) throws BaseException {
        closeAs(t, ABORTED);
    }

    private void closeAs(SharkTransaction t, String st) throws BaseException {
        if (state.startsWith("closed")) throw new BaseException("Process " + key + " is already " + state);
        engine.touch(t, this);
        synchronized (engine) {
            close(t, st);
        }
        engine.saved(t, this);
    }

    /**
     * A process that is not running is left as it is here, and it is still touched and saved. The
     * OMG workflow interface that Shark implements has suspend raise NotRunning or
     * AlreadySuspended in that case.
     */
    public void suspend(SharkTransaction t) throws BaseException {
        engine.touch(t, this);
        synchronized (engine) {
            if (RUNNING.equals(state)) setState(SUSPENDED);
        }
        engine.saved(t, this);
    }

    /**
     * A process that is not suspended is left as it is here, with no exception. The OMG workflow
     * interface that Shark implements has resume raise NotSuspended in that case.
     */
    public void resume(SharkTransaction t) throws BaseException {
        engine.touch(t, this);
        synchronized (engine) {
            if (SUSPENDED.equals(state)) setState(RUNNING);
        }
        engine.saved(t, this);
    }

    @Override
    public String toString() {
        return key;
    }
}
