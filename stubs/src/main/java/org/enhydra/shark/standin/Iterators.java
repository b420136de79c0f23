// Part of the stand-in for the Shark workflow engine (no class of the engine itself): see Shark.java.
package org.enhydra.shark.standin;

import java.util.List;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfProcessIterator;

/**
 * Part of the Shark workflow engine stand-in: iterators over a list taken when the iterator was
 * made. A query expression is not supported (BaseException); get_next_object past the end gives
 * a BaseException as the engine does.
 */
final class Iterators {

    private Iterators() {
    }

    abstract static class Base<T> {
        final List<T> items;
        int pos;

        Base(List<T> items) {
            this.items = items;
        }

        public int how_many() {
            return items.size();
        }

        public int how_many(SharkTransaction t) {
            return items.size();
        }

        /**
         * Every query is rejected here, while the engine's own iterators accept a query expression
         * and narrow the objects they return to those that match it.
         */
        public void set_query_expression(SharkTransaction t, String query) throws BaseException {
            throw new BaseException("Query expressions are not supported by the engine stand-in: " + query);
        }

        public void goto_start() {
            pos = 0;
        }

        T next() throws BaseException {
            if (pos >= items.size()) throw new BaseException("No more objects");
            return items.get(pos++);
        }

        List<T> nextN(int max) {
            int end = max <= 0 ? items.size() : Math.min(items.size(), pos + max);
            List<T> res = items.subList(Math.min(pos, end), end);
            pos = end;
            return res;
        }
    }

    static final class Activities extends Base<WfActivity> implements WfActivityIterator {
        Activities(List<WfActivity> items) {
            super(items);
        }

        public WfActivity get_next_object() throws BaseException {
            return next();
        }

        public WfActivity get_next_object(SharkTransaction t) throws BaseException {
            return next();
        }

        public WfActivity[] get_next_n_sequence(int max) {
            return nextN(max).toArray(new WfActivity[0]);
        }

        public WfActivity[] get_next_n_sequence(SharkTransaction t, int max) {
            return get_next_n_sequence(max);
        }
    }

    static final class Assignments extends Base<WfAssignment> implements WfAssignmentIterator {
        Assignments(List<WfAssignment> items) {
            super(items);
        }

        public WfAssignment get_next_object() throws BaseException {
            return next();
        }

        public WfAssignment get_next_object(SharkTransaction t) throws BaseException {
            return next();
        }

        public WfAssignment[] get_next_n_sequence(int max) {
            return nextN(max).toArray(new WfAssignment[0]);
        }

        public WfAssignment[] get_next_n_sequence(SharkTransaction t, int max) {
            return get_next_n_sequence(max);
        }
    }

    static final class Processes extends Base<WfProcess> implements WfProcessIterator {
        Processes(List<WfProcess> items) {
            super(items);
        }

        public WfProcess get_next_object() throws BaseException {
            return next();
        }

        public WfProcess get_next_object(SharkTransaction t) throws BaseException {
            return next();
        }

        public WfProcess[] get_next_n_sequence(int max) {
            return nextN(max).toArray(new WfProcess[0]);
        }

        public WfProcess[] get_next_n_sequence(SharkTransaction t, int max) {
            return get_next_n_sequence(max);
        }
    }
}
