// Stand-in for the Shark workflow engine's WfResource (the engine is served by no registry).
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.SharkTransaction;

/** Stand-in for the Shark workflow engine's WfResource. A user as a holder of work items */
public interface WfResource {
    String resource_key() throws BaseException;
    String resource_key(SharkTransaction t) throws BaseException;
    String resource_name() throws BaseException;
    String resource_name(SharkTransaction t) throws BaseException;
    boolean is_member_of_work_items(WfAssignment assignment) throws BaseException;
    boolean is_member_of_work_items(SharkTransaction t, WfAssignment assignment) throws BaseException;
    WfAssignmentIterator get_iterator_work_item() throws BaseException;
    WfAssignmentIterator get_iterator_work_item(SharkTransaction t) throws BaseException;
    WfAssignment[] get_sequence_work_item(int max) throws BaseException;
    WfAssignment[] get_sequence_work_item(SharkTransaction t, int max) throws BaseException;
}
