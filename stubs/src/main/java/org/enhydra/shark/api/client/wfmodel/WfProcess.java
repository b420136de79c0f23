// Stand-in for the Shark workflow engine's WfProcess (the engine is served by no registry).
package org.enhydra.shark.api.client.wfmodel;

import java.util.Map;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.timebase.UtcT;

/** Stand-in for the Shark workflow engine's WfProcess. A running instance of a workflow process definition */
public interface WfProcess extends WfRequester {
    String key() throws BaseException;
    String key(SharkTransaction t) throws BaseException;
    String name() throws BaseException;
    String name(SharkTransaction t) throws BaseException;
    void set_name(SharkTransaction t, String name) throws BaseException;
    String description() throws BaseException;
    String description(SharkTransaction t) throws BaseException;
    void set_description(SharkTransaction t, String description) throws BaseException;
    short priority() throws BaseException;
    short priority(SharkTransaction t) throws BaseException;
    String state() throws BaseException;
    String state(SharkTransaction t) throws BaseException;
    UtcT last_state_time() throws BaseException;
    UtcT last_state_time(SharkTransaction t) throws BaseException;
    WfProcessMgr manager() throws BaseException;
    WfProcessMgr manager(SharkTransaction t) throws BaseException;
    WfRequester requester() throws BaseException;
    WfRequester requester(SharkTransaction t) throws BaseException;
    Map process_context() throws BaseException;
    Map process_context(SharkTransaction t) throws BaseException;
    void set_process_context(Map context) throws BaseException, InvalidData, UpdateNotAllowed;
    void set_process_context(SharkTransaction t, Map context) throws BaseException, InvalidData, UpdateNotAllowed;
    Map result() throws BaseException;
    Map result(SharkTransaction t) throws BaseException;
    WfActivityIterator get_activities_in_state(String state) throws BaseException, InvalidState;
    WfActivityIterator get_activities_in_state(SharkTransaction t, String state) throws BaseException, InvalidState;
    WfActivityIterator get_iterator_step() throws BaseException;
    WfActivityIterator get_iterator_step(SharkTransaction t) throws BaseException;
    WfActivity[] get_sequence_step(int max) throws BaseException;
    WfActivity[] get_sequence_step(SharkTransaction t, int max) throws BaseException;
    WfEventAudit[] get_sequence_history(int max) throws BaseException, HistoryNotAvailable;
    WfEventAudit[] get_sequence_history(SharkTransaction t, int max) throws BaseException, HistoryNotAvailable;
    void start() throws BaseException, CannotStart, AlreadyRunning;
    void start(SharkTransaction t) throws BaseException, CannotStart, AlreadyRunning;
    void change_state(String newState) throws BaseException, InvalidState, TransitionNotAllowed;
    void change_state(SharkTransaction t, String newState) throws BaseException, InvalidState, TransitionNotAllowed;
    void terminate() throws BaseException;
    void terminate(SharkTransaction t) throws BaseException;
    void abort() throws BaseException;
    void abort(SharkTransaction t) throws BaseException;
    void suspend(SharkTransaction t) throws BaseException;
    void resume(SharkTransaction t) throws BaseException;
}
