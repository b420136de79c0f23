package com.valdador.pwfl.transaction.support;

import java.sql.Connection;

import org.enhydra.shark.api.SharkTransaction;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.util.SpringContext;

import lombok.SneakyThrows;

/**
 * Runs work in a transaction for code that is no Spring bean method: a Shark transaction
 * ({@link SharkTransactionTemplate}), a Hibernate transaction of the program's transaction manager, or a
 * JDBC connection of that transaction. The work joins a transaction that the thread already has; it is
 * committed when the work returns and rolled back when it throws. The work's exception, checked or not, is
 * thrown on unchanged.
 */
@Component
public class TransactionWrapper {

    @FunctionalInterface
    public interface SharkCallback<T> {
        T doInTransaction(SharkTransaction transaction) throws Exception;
    }

    @FunctionalInterface
    public interface SharkRunnable {
        void doInTransaction(SharkTransaction transaction) throws Exception;
    }

    @FunctionalInterface
    public interface HibernateCallback<T> {
        T doInTransaction(Session session) throws Exception;
    }

    @FunctionalInterface
    public interface HibernateRunnable {
        void doInTransaction(Session session) throws Exception;
    }

    @FunctionalInterface
    public interface JdbcRunnable {
        void doInConnection(Connection connection) throws Exception;
    }

    private final PlatformTransactionManager transactionManager;

    @Autowired
    public TransactionWrapper(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public static TransactionWrapper get() {
        return SpringContext.getBean(TransactionWrapper.class);
    }

    @SneakyThrows
    public <T> T doInSharkTransaction(SharkCallback<T> callback) {
        return new SharkTransactionTemplate().execute((transaction, status) -> callback.doInTransaction(transaction));
    }

    public void doInSharkTransaction(SharkRunnable runnable) {
        doInSharkTransaction(transaction -> {
            runnable.doInTransaction(transaction);
            return null;
        });
    }

    @SneakyThrows
    public <T> T doInHibernateTransaction(HibernateCallback<T> callback) {
        Object[] failure = new Object[1];
        T result = new TransactionTemplate(transactionManager).execute(status -> {
            try {
                return callback.doInTransaction(HibernateUtil.getSession());
            } catch (Exception e) {
                status.setRollbackOnly();
                failure[0] = e;
                return null;
            }
        });
        if (failure[0] != null) {
            throw (Exception) failure[0];
        }
        return result;
    }

    public void doInHibernateTransaction(HibernateRunnable runnable) {
        doInHibernateTransaction((HibernateCallback<Object>) session -> {
            runnable.doInTransaction(session);
            return null;
        });
    }

    /** The work gets the JDBC connection of the Hibernate transaction; it must not close it. */
    public void doInJdbcConnection(JdbcRunnable runnable) {
        doInHibernateTransaction((HibernateCallback<Object>) session -> {
            Exception[] failure = new Exception[1];
            session.doWork(connection -> {
                try {
                    runnable.doInConnection(connection);
                } catch (Exception e) {
                    failure[0] = e;
                }
            });
            if (failure[0] != null) {
                throw failure[0];
            }
            return null;
        });
    }
}
