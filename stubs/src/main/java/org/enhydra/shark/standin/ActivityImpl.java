// Part of the stand-in for the Shark workflow engine (no class of the engine itself): see Shark.java.
package org.enhydra.shark.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.timebase.UtcT;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.CannotComplete;
import org.enhydra.shark.api.client.wfmodel.HistoryNotAvailable;
import org.enhydra.shark.api.client.wfmodel.InvalidData;
import org.enhydra.shark.api.client.wfmodel.InvalidState;
import org.enhydra.shark.api.client.wfmodel.TransitionNotAllowed;
import org.enhydra.shark.api.client.wfmodel.UpdateNotAllowed;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;
import org.enhydra.shark.api.client.wfmodel.WfEventAudit;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfRequester;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.xpdl.elements.Activity;

/**
 * Part of the Shark workflow engine stand-in: an activity instance with its state, assignments
 * and the sub-processes it started. Its process context is the process's: variables set through
 * it are the process's variables.
 */
public class ActivityImpl implements WfActivityInternal, WfRequester {

    final ProcessImpl process;
    final String key;
    /** Changed only by Engine.moveProcess. */
    Activity def;
    long created;
    String state = ProcessImpl.NOT_STARTED;
    long lastStateTime;
    List<AssignmentImpl> assignments = new ArrayList<AssignmentImpl>();
    final List<String> subProcesses = new ArrayList<String>();
    /** The indexes of the deadlines that have been raised. */
    java.util.Set<Integer> raisedDeadlines = new java.util.HashSet<Integer>();
    /** By transaction: the user whose assignment of this activity it looked up last (ExecutionAdministration.getAssignment). */
    final Map<SharkTransaction, String> lookedUpBy = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<SharkTransaction, String>());

    ActivityImpl(ProcessImpl process, String key, Activity def) {
        this.process = process;
        this.key = key;
        this.def = def;
        this.created = System.currentTimeMillis();
        this.lastStateTime = created;
    }

    Runnable snapshot() {
        final String s = state;
        final long l = lastStateTime;
        final List<AssignmentImpl> as = new ArrayList<AssignmentImpl>(assignments);
        final List<Boolean> accepted = new ArrayList<Boolean>();
        final List<String> users = new ArrayList<String>();
        for (AssignmentImpl a : as) {
            accepted.add(a.accepted);
            users.add(a.username);
        }
        final int subs = subProcesses.size();
        final java.util.Set<Integer> raised = new java.util.HashSet<Integer>(raisedDeadlines);
        return () -> {
            raisedDeadlines = raised;
            state = s;
            lastStateTime = l;
            assignments = as;
            for (int i = 0; i < as.size(); i++) {
                as.get(i).accepted = accepted.get(i);
                as.get(i).username = users.get(i);
            }
            while (subProcesses.size() > subs) subProcesses.remove(subProcesses.size() - 1);
        };
    }

    void setState(String newState) {
        String old = state;
        state = newState;
        lastStateTime = System.currentTimeMillis();
        process.history.add(new EventAuditImpl(process, this, "activityStateChanged", old, newState));
    }

    AssignmentImpl addAssignment(String username) {
        for (AssignmentImpl a : assignments) if (a.username.equals(username)) return a;
        AssignmentImpl a = new AssignmentImpl(this, username);
        assignments.add(a);
        process.engine.resource(username, true);
        process.history.add(new EventAuditImpl(process, this, "assignmentChanged", state, state));
        return a;
    }

    public Activity getDefinition() {
        return def;
    }

    public long getCreated() {
        return created;
    }

    // ---- WfActivityInternal ----

    public String getProcessId() {
        return process.key;
    }

    public String getId() {
        return key;
    }

    public String getActivityDefinitionId() {
        return def.getId();
    }

    public List getAssignmentResourceIds(SharkTransaction t) {
        List<String> res = new ArrayList<String>();
        synchronized (process.engine) {
            for (AssignmentImpl a : assignments) res.add(a.username);
        }
        return res;
    }

    // ---- WfActivity ----

    public String key() {
        return key;
    }

    /**
     * The transaction is ignored here and in the other read overloads of this class that take one.
     * In Shark, such a call reads within the given transaction.
     */
    public String key(SharkTransaction t) {
        return key;
    }

    public String name() {
        return def.getName().isEmpty() ? def.getId() : def.getName();
    }

    public String name(SharkTransaction t) {
        return name();
    }

    public String description() {
        return def.getDescription();
    }

    public String description(SharkTransaction t) {
        return description();
    }

    public short priority() {
        return process.priority;
    }

    public short priority(SharkTransaction t) {
        return priority();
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

    public void change_state(String newState) throws BaseException, InvalidState, TransitionNotAllowed {
        change_state(null, newState);
    }

    /**
     * open.running (accepted: when no assignment is, the one of the user whose assignment t looked up,
     * else the only one, and the others go), open.not_running.not_started (given back: no assignment stays
     * accepted), open.not_running.suspended, closed.completed (completes and follows the
     * transitions), closed.terminated / closed.aborted (closes without following them).
     */
    public void change_state(SharkTransaction t, String newState) throws BaseException, InvalidState, TransitionNotAllowed {
        if (state.startsWith("closed")) throw new TransitionNotAllowed("Activity " + key + " is " + state);
        Engine engine = process.engine;
        engine.touch(t, process);
        synchronized (engine) {
            if (ProcessImpl.COMPLETED.equals(newState)) {
                process.complete(t, this);
            } else if (ProcessImpl.TERMINATED.equals(newState) || ProcessImpl.ABORTED.equals(newState)) {
                setState(newState);
                process.checkCompletion(t);
            } else if (ProcessImpl.RUNNING.equals(newState) || ProcessImpl.SUSPENDED.equals(newState)) {
                if (ProcessImpl.RUNNING.equals(newState)) accept(t);
                if (!state.equals(newState)) setState(newState);
            } else if (ProcessImpl.NOT_STARTED.equals(newState)) {
                for (AssignmentImpl a : assignments) a.accepted = false;
                if (!state.equals(newState)) setState(newState);
            } else {
                throw new InvalidState("An activity cannot be put in state " + newState);
            }
        }
        engine.saved(t, process);
    }

    private void accept(SharkTransaction t) {
        String user = t == null ? null : lookedUpBy.get(t);
        AssignmentImpl chosen = null;
        for (AssignmentImpl a : assignments) {
            if (a.accepted) return;
            if (a.username.equals(user) || assignments.size() == 1) chosen = a;
        }
        if (chosen == null) return;
        chosen.accepted = true;
        final AssignmentImpl kept = chosen;
        assignments.removeIf(a -> a != kept);
    }

    public void complete() throws BaseException, CannotComplete {
        complete(null);
    }

    public void complete(SharkTransaction t) throws BaseException, CannotComplete {
        if (!state.startsWith("open")) throw new CannotComplete("Activity " + key + " is " + state);
        Engine engine = process.engine;
        engine.touch(t, process);
        synchronized (engine) {
            process.complete(t, this);
        }
        engine.saved(t, process);
    }

    public void terminate(SharkTransaction t) throws BaseException {
        try {
            change_state(t, ProcessImpl.TERMINATED);
        } catch (InvalidState | TransitionNotAllowed e) {
            throw new BaseException(e.getMessage(), e);
        }
    }

    public void abort(SharkTransaction t) throws BaseException {
        try {
            change_state(t, ProcessImpl.ABORTED);
        } catch (InvalidState | TransitionNotAllowed e) {
            throw new BaseException(e.getMessage(), e);
        }
    }

    public WfProcess container() {
        return process;
    }

    public WfProcess container(SharkTransaction t) {
        return process;
    }

    public Map process_context() {
        return process.process_context();
    }

    public Map process_context(SharkTransaction t) {
        return process.process_context();
    }

    public void set_process_context(Map context) throws BaseException, InvalidData, UpdateNotAllowed {
        set_process_context(null, context);
    }

    public void set_process_context(SharkTransaction t, Map context) throws BaseException, InvalidData, UpdateNotAllowed {
        process.set_process_context(t, context);
    }

    /** The values of the variables this activity's tool wrote (all process variables). */
    public Map result() {
        return process.process_context();
    }

    public Map result(SharkTransaction t) {
        return result();
    }

    public void set_result(Map result) throws BaseException, InvalidData {
        set_result(null, result);
    }

    public void set_result(SharkTransaction t, Map result) throws BaseException, InvalidData {
        try {
            process.set_process_context(t, result);
        } catch (UpdateNotAllowed e) {
            throw new InvalidData(e.getMessage(), e);
        }
    }

    private List<WfAssignment> assignmentList() {
        process.engine.persistence.syncAssignments(null, java.util.Collections.singletonList(process));
        synchronized (process.engine) {
            return new ArrayList<WfAssignment>(assignments);
        }
    }

    public WfAssignmentIterator get_iterator_assignment() {
        return new Iterators.Assignments(assignmentList());
    }

    public WfAssignmentIterator get_iterator_assignment(SharkTransaction t) {
        return get_iterator_assignment();
    }

    public WfAssignment[] get_sequence_assignment(int max) {
        return Engine.first(assignmentList(), max).toArray(new WfAssignment[0]);
    }

    public WfAssignment[] get_sequence_assignment(SharkTransaction t, int max) {
        return get_sequence_assignment(max);
    }

    public WfEventAudit[] get_sequence_history(int max) throws BaseException, HistoryNotAvailable {
        List<WfEventAudit> res = new ArrayList<WfEventAudit>();
        synchronized (process.engine) {
            for (EventAuditImpl e : process.history) if (key.equals(e.activityKey)) res.add(e);
        }
        return Engine.first(res, max).toArray(new WfEventAudit[0]);
    }

    public WfEventAudit[] get_sequence_history(SharkTransaction t, int max) throws BaseException, HistoryNotAvailable {
        return get_sequence_history(max);
    }

    public WfProcess[] get_sequence_performer(int max) {
        List<WfProcess> res = new ArrayList<WfProcess>();
        for (String k : new ArrayList<String>(subProcesses)) {
            ProcessImpl p = process.engine.process(k);
            if (p != null) res.add(p);
        }
        return Engine.first(res, max).toArray(new WfProcess[0]);
    }

    public WfProcess[] get_sequence_performer(SharkTransaction t, int max) {
        return get_sequence_performer(max);
    }

    @Override
    public String toString() {
        return key;
    }
}
