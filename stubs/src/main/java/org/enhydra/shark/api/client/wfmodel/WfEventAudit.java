// Stand-in for the Shark workflow engine's WfEventAudit (the engine is served by no registry).
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.timebase.UtcT;

/** Stand-in for the Shark workflow engine's WfEventAudit. One entry of the history of a process or activity (its creation and state changes) */
public interface WfEventAudit {
    UtcT time_stamp() throws BaseException;
    UtcT time_stamp(SharkTransaction t) throws BaseException;
    String event_type() throws BaseException;
    String event_type(SharkTransaction t) throws BaseException;
    String activity_key() throws BaseException;
    String activity_name() throws BaseException;
    String process_key() throws BaseException;
    String process_name() throws BaseException;
    String process_mgr_name() throws BaseException;
    String source() throws BaseException;
    String old_state() throws BaseException;
    String new_state() throws BaseException;
}
