// Stand-in for the Shark workflow engine's WfAssignmentIterator (the engine is served by no registry).
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.SharkTransaction;

/** Stand-in for the Shark workflow engine's WfAssignmentIterator. Iterator over WfAssignment objects; a max of 0 or less in get_next_n_sequence means all */
public interface WfAssignmentIterator {
    int how_many() throws BaseException;
    int how_many(SharkTransaction t) throws BaseException;
    void set_query_expression(SharkTransaction t, String query) throws BaseException;
    WfAssignment get_next_object() throws BaseException;
    WfAssignment get_next_object(SharkTransaction t) throws BaseException;
    WfAssignment[] get_next_n_sequence(int max) throws BaseException;
    WfAssignment[] get_next_n_sequence(SharkTransaction t, int max) throws BaseException;
    void goto_start() throws BaseException;
}
