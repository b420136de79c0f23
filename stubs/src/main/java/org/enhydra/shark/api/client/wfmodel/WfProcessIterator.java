// Stand-in for the Shark workflow engine's WfProcessIterator (the engine is served by no registry).
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.SharkTransaction;

/** Stand-in for the Shark workflow engine's WfProcessIterator. Iterator over WfProcess objects; a max of 0 or less in get_next_n_sequence means all */
public interface WfProcessIterator {
    int how_many() throws BaseException;
    int how_many(SharkTransaction t) throws BaseException;
    void set_query_expression(SharkTransaction t, String query) throws BaseException;
    WfProcess get_next_object() throws BaseException;
    WfProcess get_next_object(SharkTransaction t) throws BaseException;
    WfProcess[] get_next_n_sequence(int max) throws BaseException;
    WfProcess[] get_next_n_sequence(SharkTransaction t, int max) throws BaseException;
    void goto_start() throws BaseException;
}
