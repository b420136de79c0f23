// Part of the stand-in for the Shark workflow engine (no class of the engine itself): see Shark.java.
package org.enhydra.shark.standin;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;
import org.enhydra.shark.api.client.wfmodel.WfRequester;
import org.enhydra.shark.api.internal.working.WfAssignmentInternal;
import org.enhydra.shark.api.internal.working.WfResourceInternal;

/** Part of the Shark workflow engine stand-in: a user as holder of work items (its open assignments). */
public class ResourceImpl implements WfResourceInternal, WfRequester {

    final Engine engine;
    final String username;

    ResourceImpl(Engine engine, String username) {
        this.engine = engine;
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public WfAssignmentInternal getAssignment(SharkTransaction t, String procId, String actId) {
        for (AssignmentImpl a : engine.assignmentsOf(username)) {
            if (a.getProcessId().equals(procId) && a.getActivityId().equals(actId)) return a;
        }
        return null;
    }

    public List getAssignments(SharkTransaction t) {
        return new ArrayList<AssignmentImpl>(engine.assignmentsOf(username));
    }

    public String resource_key() {
        return username;
    }

    public String resource_key(SharkTransaction t) {
        return username;
    }

    public String resource_name() {
        String n = engine.userGroups.realName(null, username);
        return n == null ? username : n;
    }

    public String resource_name(SharkTransaction t) {
        return resource_name();
    }

    public boolean is_member_of_work_items(WfAssignment assignment) {
        return assignment instanceof AssignmentImpl && engine.assignmentsOf(username).contains(assignment);
    }

    public boolean is_member_of_work_items(SharkTransaction t, WfAssignment assignment) {
        return is_member_of_work_items(assignment);
    }

    public WfAssignmentIterator get_iterator_work_item() {
        return new Iterators.Assignments(new ArrayList<WfAssignment>(engine.assignmentsOf(username)));
    }

    public WfAssignmentIterator get_iterator_work_item(SharkTransaction t) {
        return get_iterator_work_item();
    }

    public WfAssignment[] get_sequence_work_item(int max) {
        return Engine.first(new ArrayList<WfAssignment>(engine.assignmentsOf(username)), max).toArray(new WfAssignment[0]);
    }

    public WfAssignment[] get_sequence_work_item(SharkTransaction t, int max) {
        return get_sequence_work_item(max);
    }

    @Override
    public String toString() {
        return username;
    }
}
