// Stand-in for the Shark workflow engine's WfActivity (the engine is served by no registry).
package org.enhydra.shark.api.client.wfmodel;

import java.util.Map;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.timebase.UtcT;

/** Stand-in for the Shark workflow engine's WfActivity. An activity instance of a process */
public interface WfActivity {
    String key() throws BaseException;
    String key(SharkTransaction t) throws BaseException;
    String name() throws BaseException;
    String name(SharkTransaction t) throws BaseException;
    String description() throws BaseException;
    String description(SharkTransaction t) throws BaseException;
    short priority() throws BaseException;
    short priority(SharkTransaction t) throws BaseException;
    String state() throws BaseException;
    String state(SharkTransaction t) throws BaseException;
    UtcT last_state_time() throws BaseException;
    UtcT last_state_time(SharkTransaction t) throws BaseException;
    void change_state(String newState) throws BaseException, InvalidState, TransitionNotAllowed;
    void change_state(SharkTransaction t, String newState) throws BaseException, InvalidState, TransitionNotAllowed;
    void complete() throws BaseException, CannotComplete;
    void complete(SharkTransaction t) throws BaseException, CannotComplete;
    void terminate(SharkTransaction t) throws BaseException;
    void abort(SharkTransaction t) throws BaseException;
    WfProcess container() throws BaseException;
    WfProcess container(SharkTransaction t) throws BaseException;
    Map process_context() throws BaseException;
    Map process_context(SharkTransaction t) throws BaseException;
    void set_process_context(Map context) throws BaseException, InvalidData, UpdateNotAllowed;
    void set_process_context(SharkTransaction t, Map context) throws BaseException, InvalidData, UpdateNotAllowed;
    Map result() throws BaseException;
    Map result(SharkTransaction t) throws BaseException;
    void set_result(Map result) throws BaseException, InvalidData;
    void set_result(SharkTransaction t, Map result) throws BaseException, InvalidData;
    WfAssignmentIterator get_iterator_assignment() throws BaseException;
    WfAssignmentIterator get_iterator_assignment(SharkTransaction t) throws BaseException;
    WfAssignment[] get_sequence_assignment(int max) throws BaseException;
    WfAssignment[] get_sequence_assignment(SharkTransaction t, int max) throws BaseException;
    WfEventAudit[] get_sequence_history(int max) throws BaseException, HistoryNotAvailable;
    WfEventAudit[] get_sequence_history(SharkTransaction t, int max) throws BaseException, HistoryNotAvailable;
    WfProcess[] get_sequence_performer(int max) throws BaseException;
    WfProcess[] get_sequence_performer(SharkTransaction t, int max) throws BaseException;
}
