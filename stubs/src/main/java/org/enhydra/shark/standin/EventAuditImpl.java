// Part of the stand-in for the Shark workflow engine (no class of the engine itself): see Shark.java.
package org.enhydra.shark.standin;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.timebase.UtcT;
import org.enhydra.shark.api.client.wfmodel.WfEventAudit;

/** Part of the Shark workflow engine stand-in: one history entry of a process or activity. */
public class EventAuditImpl implements WfEventAudit {

    final long time = System.currentTimeMillis();
    final String type, processKey, processName, mgrName, activityKey, activityName, oldState, newState, source;

    EventAuditImpl(ProcessImpl p, ActivityImpl a, String type, String oldState, String newState) {
        this.type = type;
        this.processKey = p.key;
        this.processName = p.name;
        this.mgrName = p.getMgrName();
        this.activityKey = a == null ? null : a.key;
        this.activityName = a == null ? null : a.name();
        this.oldState = oldState;
        this.newState = newState;
        this.source = a == null ? p.key : a.key;
    }

    public UtcT time_stamp() {
        return new UtcT(time, 0, (short) 0, (short) 0);
    }

    public UtcT time_stamp(SharkTransaction t) {
        return time_stamp();
    }

    public String event_type() {
        return type;
    }

    public String event_type(SharkTransaction t) {
        return type;
    }

    public String activity_key() {
        return activityKey;
    }

    public String activity_name() {
        return activityName;
    }

    public String process_key() {
        return processKey;
    }

    public String process_name() {
        return processName;
    }

    public String process_mgr_name() {
        return mgrName;
    }

    public String source() {
        return source;
    }

    public String old_state() {
        return oldState;
    }

    public String new_state() {
        return newState;
    }

    @Override
    public String toString() {
        return type + " " + source + " " + oldState + " -> " + newState;
    }
}
