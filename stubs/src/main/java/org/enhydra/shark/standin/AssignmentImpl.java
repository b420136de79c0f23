// Part of the stand-in for the Shark workflow engine (no class of the engine itself): see Shark.java.
package org.enhydra.shark.standin;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.InvalidResource;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.internal.working.WfAssignmentInternal;

/**
 * Part of the Shark workflow engine stand-in: an activity assigned to a user. Accepting it starts
 * the activity (open.running) and takes it from the other users it was assigned to; giving it back
 * puts the activity back to open.not_running.not_started for the users it is assigned to again.
 */
public class AssignmentImpl implements WfAssignmentInternal {

    final ActivityImpl activity;
    String username;
    boolean accepted;

    AssignmentImpl(ActivityImpl activity, String username) {
        this.activity = activity;
        this.username = username;
    }

    public String getResourceUsername() {
        return username;
    }

    public String getProcessId() {
        return activity.process.key;
    }

    public String getActivityId() {
        return activity.key;
    }

    public void delete(SharkTransaction t) throws BaseException {
        Engine engine = activity.process.engine;
        engine.touch(t, activity.process);
        synchronized (engine) {
            activity.assignments.remove(this);
        }
        engine.saved(t, activity.process);
    }

    public WfActivity activity() {
        return activity;
    }

    public WfActivity activity(SharkTransaction t) {
        return activity;
    }

    public WfResource assignee() {
        return activity.process.engine.resource(username, true);
    }

    public WfResource assignee(SharkTransaction t) {
        return assignee();
    }

    public void set_assignee(WfResource resource) throws BaseException, InvalidResource {
        set_assignee(null, resource);
    }

    public void set_assignee(SharkTransaction t, WfResource resource) throws BaseException, InvalidResource {
        if (resource == null) throw new InvalidResource("No resource");
        Engine engine = activity.process.engine;
        engine.touch(t, activity.process);
        synchronized (engine) {
            username = resource.resource_key();
            engine.resource(username, true);
        }
        engine.saved(t, activity.process);
    }

    public boolean get_accepted_status() {
        return accepted;
    }

    public boolean get_accepted_status(SharkTransaction t) {
        return accepted;
    }

    public void set_accepted_status(boolean accept) throws BaseException, InvalidResource {
        set_accepted_status(null, accept);
    }

    public void set_accepted_status(SharkTransaction t, boolean accept) throws BaseException, InvalidResource {
        Engine engine = activity.process.engine;
        if (!activity.state.startsWith("open")) throw new BaseException("Activity " + activity.key + " is " + activity.state);
        engine.touch(t, activity.process);
        synchronized (engine) {
            if (accept) {
                for (AssignmentImpl other : activity.assignments) {
                    if (other != this && other.accepted) throw new BaseException("Activity " + activity.key + " is already accepted by " + other.username);
                }
                accepted = true;
                activity.assignments.removeIf(a -> a != this);
                if (!ProcessImpl.RUNNING.equals(activity.state)) activity.setState(ProcessImpl.RUNNING);
            } else if (accepted) {
                accepted = false;
                activity.assignments.clear();
                activity.setState(ProcessImpl.NOT_STARTED);
                activity.process.assign(t, activity);
            }
        }
        engine.saved(t, activity.process);
    }

    @Override
    public String toString() {
        return activity.key + "/" + username;
    }
}
