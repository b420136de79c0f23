package com.valdador.pwfl.transaction;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Spring transaction manager over the Shark workflow engine's transactions. A transaction begun
 * through it (by {@link SharkTransactional}, a {@code TransactionTemplate} or
 * {@link #getTransaction}) holds one Shark transaction bound to the current thread; the engine calls
 * made in it share that transaction, and it is committed or rolled back with the Spring
 * transaction.
 */
public interface SharkTransactionManager extends PlatformTransactionManager {

    /** The bean name, which {@link SharkTransactional} names as its transaction manager. */
    String BEAN_NAME = "sharkTransactionManager";

    /**
     * @return the Shark transaction bound to the current thread
     * @throws IllegalStateException when no Shark transaction is active
     */
    SharkTransaction getSharkTransaction();

    /**
     * @return a user transaction that works in the current Shark transaction; its own commit,
     *         rollback and release are refused, the transaction manager ends the transaction
     * @throws IllegalStateException when no Shark transaction is active
     */
    UserTransaction getUserTransaction();

    /**
     * @return whether a Shark transaction is bound to the current thread
     */
    boolean isSharkTransactionActive();
}
