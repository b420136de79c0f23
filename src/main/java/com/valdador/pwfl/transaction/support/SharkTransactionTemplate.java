package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.TransactionManagerFactory;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Runs a {@link SharkTransactionCallback} in a Shark transaction, like Spring's
 * TransactionTemplate: the callback joins the Shark transaction already bound to the thread, or a
 * new one is begun, committed when the callback returns and rolled back when it throws.
 */
public class SharkTransactionTemplate {

    private final SharkTransactionManager transactionManager;
    private final TransactionDefinition definition;

    public SharkTransactionTemplate() {
        this(TransactionManagerFactory.getSharkTransactionManager());
    }

    public SharkTransactionTemplate(SharkTransactionManager transactionManager) {
        this(transactionManager, new DefaultTransactionDefinition());
    }

    public SharkTransactionTemplate(SharkTransactionManager transactionManager, TransactionDefinition definition) {
        this.transactionManager = transactionManager;
        this.definition = definition;
    }

    public <T> T execute(SharkTransactionCallback<T> action) throws Exception {
        TransactionStatus status = transactionManager.getTransaction(definition);
        T result;
        try {
            result = action.doInSharkTransaction(transactionManager.getSharkTransaction(), status);
        } catch (Exception | Error e) {
            rollbackOnException(status, e);
            throw e;
        }
        transactionManager.commit(status);
        return result;
    }

    /**
     * The rollback's own failure is added to the callback's, which stays the one thrown.
     */
    private void rollbackOnException(TransactionStatus status, Throwable cause) {
        try {
            transactionManager.rollback(status);
        } catch (RuntimeException | Error e) {
            cause.addSuppressed(e);
        }
    }
}
