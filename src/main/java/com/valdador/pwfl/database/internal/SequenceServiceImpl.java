/*
 * A Spring service that creates, drops, resets, reads and advances database sequences. The SQL
 * text comes from the NativeSql implementation for the current database and is run through the
 * injected QueryExecutor. Because the class is marked @Transactional, each public method runs
 * inside a transaction. The next value is read either with a scalar query or, when the dialect
 * says that query is a procedure call, through a JDBC callable statement run as Hibernate Work.
 */
package com.valdador.pwfl.database.internal;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.dbspecific.NativeSql;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.util.QueryExecutor;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.jdbc.Work;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SequenceServiceImpl implements SequenceService {

    @Autowired
    private QueryExecutor ex;

    /**
     * The implementation is looked up again on every call and is never cached in a field.
     */
    NativeSql getNativeImpl() {
        return NativeDatabase.getImplementation();
    }

    public Long getCurrentSequenceValue(String seqName) {
        String query = getNativeImpl().getCurrentSequenceValueQuery(seqName);

        SQLQuery sql = ex.createSQLQuery(query);
        // The dialect's query must return a column aliased currval. uniqueResult gives null when
        // no row comes back.
        sql.addScalar("currval", StandardBasicTypes.LONG);

        Long val = (Long) sql.uniqueResult();

        return val;
    }

    @Override
    public Long getNextSequenceValue(String seqName) {
        // A plain query is read as a scalar aliased nextval. A procedure call cannot be mapped
        // that way, so it is run through NextSequenceWork instead.
        if (!NativeDatabase.getImplementation().isNextSequenceValueQueryAProcedureCall()) {
            String query = getNativeImpl().getNextSequenceValueQuery(seqName);

            SQLQuery sql = ex.createSQLQuery(query);
            sql.addScalar("nextval", StandardBasicTypes.LONG);

            Long val = (Long) sql.uniqueResult();
            return val;
        } else {
            NextSequenceWork work = new NextSequenceWork(seqName);
            // doWork runs on the session's own JDBC connection, so the call takes part in the
            // current transaction.
            ex.getSession().doWork(work);
            return work.getValue();
        }
    }

    @Override
    public void createSequence(String seqName, int initialValue, int incrementValue) {
        String query = getNativeImpl().getCreateSequenceQuery(seqName, initialValue, incrementValue);

        ex.createSQLQuery(query).executeUpdate();
    }

    public void deleteSequence(String seqName) {
        String query = getNativeImpl().getDropSequenceQuery(seqName);

        ex.createSQLQuery(query).executeUpdate();
    }

    public void resetSequence(String seqName) {
        String query = getNativeImpl().getResetSequenceValueQuery(seqName);
        // Some dialects reset a sequence with an update statement and others with a row-returning
        // query. The row-returning kind is run with list(), and its rows are discarded.
        if (getNativeImpl().isResetSequenceValueQueryAnUpdate()) {
            ex.createSQLQuery(query).executeUpdate();
        } else {
            ex.createSQLQuery(query).list();
        }
    }

    @Override
    public boolean sequenceExist(String seqName) {
        String query = getNativeImpl().getSequenceExistsQuery(seqName);

        List<?> list = ex.createSQLQuery(query).list();
        // The sequence counts as existing if the dialect's query returns any row at all.
        if (!list.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * This is a non-static inner class so that execute can call the enclosing service's
     * getNativeImpl.
     */
    private class NextSequenceWork implements Work {

        private Long value;

        private String seqName;

        NextSequenceWork(String seqName) {
            this.seqName = seqName;
        }

        @Override
        public void execute(Connection connection) throws SQLException {
            String query = getNativeImpl().getNextSequenceValueQuery(seqName);
            CallableStatement callableStatement = connection.prepareCall(query);
            try {
                // The first placeholder of the call string is registered as a BIGINT output and
                // read back after execution.
                callableStatement.registerOutParameter(1, Types.BIGINT);
                callableStatement.executeUpdate();

                // Under the JDBC rules, getLong returns 0 when the output is SQL NULL, so value is
                // never null once execute completes.
                setValue(callableStatement.getLong(1));
            } finally {
                // The statement is closed even when execution throws.
                callableStatement.close();
            }

        }

        public Long getValue() {
            return value;
        }

        public void setValue(Long value) {
            this.value = value;
        }

    }
}
