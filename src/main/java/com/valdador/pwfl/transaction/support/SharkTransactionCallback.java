package com.valdador.pwfl.transaction.support;

import org.enhydra.shark.api.SharkTransaction;
import org.springframework.transaction.TransactionStatus;

/**
 * Work that {@link SharkTransactionTemplate} runs in a Shark transaction.
 *
 * @param <T> the result type
 */
public interface SharkTransactionCallback<T> {

    /**
     * @param transaction the Shark transaction the work runs in
     * @param status the Spring status of that transaction; {@code status.setRollbackOnly()} rolls it
     *            back without an exception
     * @return the result, handed back by the template
     * @throws Exception rolls the transaction back and leaves the template
     */
    T doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception;
}
