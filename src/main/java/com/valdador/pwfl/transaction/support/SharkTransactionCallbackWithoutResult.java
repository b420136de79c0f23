/*
 * Adapts result-less work to SharkTransactionCallback: the final doInSharkTransaction runs the
 * subclass's method and then hands the template null.
 */
package com.valdador.pwfl.transaction.support;

import org.enhydra.shark.api.SharkTransaction;
import org.springframework.transaction.TransactionStatus;

/**
 * A {@link SharkTransactionCallback} for work that returns nothing.
 */
public abstract class SharkTransactionCallbackWithoutResult implements SharkTransactionCallback<Object> {

    @Override
    public final Object doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception {
        doInSharkTransactionWithoutResult(transaction, status);
        // Null becomes the template's result; an exception thrown above skips this line and the
        // template rolls back.
        return null;
    }

    public abstract void doInSharkTransactionWithoutResult(SharkTransaction transaction, TransactionStatus status) throws Exception;
}
