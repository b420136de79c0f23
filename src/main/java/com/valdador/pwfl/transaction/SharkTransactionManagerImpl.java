/*
 * Implements Spring's transaction template methods for Shark: the one thread-bound resource, keyed
 * by this manager, is a Holder with the engine transaction and its rollback flag. Each call starts
 * with doGetTransaction wrapping the bound Holder, if any, in a new SharkTransactionObject; a
 * present Holder makes Spring join it, otherwise doBegin creates and binds one. The public getters
 * read the same binding, so they work only inside such a transaction. Suspension unbinds the
 * Holder, resumption rebinds it, and cleanup after a transaction this manager began unbinds and
 * releases it.
 */
package com.valdador.pwfl.transaction;

import com.valdador.pwfl.transaction.support.UserTransactionAdapter;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.SmartTransactionObject;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The program's Shark transaction manager. A new transaction comes from the engine
 * ({@code Shark.createTransaction()}, which the engine's DODSExtendedTransactionFactory makes an
 * {@link ExtendedSharkTransaction}) and is bound to the thread until it completes; inner
 * transactional code joins it. Completion commits or rolls back the Shark transaction and then
 * releases it.
 */
@Component(SharkTransactionManager.BEAN_NAME)
public class SharkTransactionManagerImpl extends AbstractPlatformTransactionManager implements InternalSharkTransactionManager {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(SharkTransactionManagerImpl.class);

    public SharkTransactionManagerImpl() {
        // A participant that fails marks the whole Shark transaction for rollback.
        setGlobalRollbackOnParticipationFailure(true);
    }

    @Override
    public ExtendedSharkTransaction getSharkTransaction() {
        ExtendedSharkTransaction transaction = currentTransaction();
        if (transaction == null) {
            throw new IllegalStateException("No Shark transaction is active; the caller must run in a Shark transaction (@SharkTransactional)");
        }
        return transaction;
    }

    @Override
    public UserTransaction getUserTransaction() {
        // Fails through getSharkTransaction when nothing is bound, before any adapter is made.
        return UserTransactionAdapter.create(getSharkTransaction());
    }

    @Override
    public boolean isSharkTransactionActive() {
        return currentTransaction() != null;
    }

    private ExtendedSharkTransaction currentTransaction() {
        // Same key that doBegin binds under; null both when no transaction has begun and while one
        // is suspended.
        Holder holder = (Holder) TransactionSynchronizationManager.getResource(this);
        return holder == null ? null : holder.transaction;
    }

    @Override
    protected Object doGetTransaction() {
        SharkTransactionObject txObject = new SharkTransactionObject();
        // May be null; then isExistingTransaction reports no transaction and Spring calls doBegin,
        // otherwise the new object shares the bound Holder and with it the rollback flag.
        txObject.holder = (Holder) TransactionSynchronizationManager.getResource(this);
        return txObject;
    }

    @Override
    protected boolean isExistingTransaction(Object transaction) {
        return ((SharkTransactionObject) transaction).holder != null;
    }

    @Override
    protected void doBegin(Object transaction, TransactionDefinition definition) {
        SharkTransactionObject txObject = (SharkTransactionObject) transaction;
        SharkTransaction st;
        try {
            st = Shark.getInstance().createTransaction();
        } catch (Exception e) {
            throw new CannotCreateTransactionException("Could not create a Shark transaction", e);
        }
        // Checked before binding, so a failed begin leaves nothing bound to the thread; a null
        // result skips the release and names null in the message.
        if (!(st instanceof ExtendedSharkTransaction)) {
            releaseQuietly(st);
            throw new CannotCreateTransactionException("The Shark engine gave a " + (st == null ? null : st.getClass().getName())
                    + ", not an ExtendedSharkTransaction: its transaction factory must be DODSExtendedTransactionFactory");
        }
        txObject.holder = new Holder((ExtendedSharkTransaction) st);
        // bindResource refuses a key that is already bound, which doSuspend prevents by unbinding
        // the outer Holder first.
        TransactionSynchronizationManager.bindResource(this, txObject.holder);
        log.debug("Began Shark transaction {}", st);
    }

    @Override
    protected Object doSuspend(Object transaction) {
        ((SharkTransactionObject) transaction).holder = null;
        // The unbound Holder becomes the suspended resource that doResume binds back, for example
        // around a REQUIRES_NEW method, which meanwhile gets a Shark transaction of its own.
        return TransactionSynchronizationManager.unbindResource(this);
    }

    @Override
    protected void doResume(Object transaction, Object suspendedResources) {
        TransactionSynchronizationManager.bindResource(this, suspendedResources);
    }

    @Override
    protected void doCommit(DefaultTransactionStatus status) {
        ExtendedSharkTransaction st = ((SharkTransactionObject) status.getTransaction()).holder.transaction;
        log.debug("Committing Shark transaction {}", st);
        try {
            // A TransactionException becomes Spring's unchecked TransactionSystemException; Spring
            // still runs doCleanupAfterCompletion, so the transaction is released either way.
            st.commit();
        } catch (TransactionException e) {
            throw new TransactionSystemException("Could not commit the Shark transaction", e);
        }
    }

    @Override
    protected void doRollback(DefaultTransactionStatus status) {
        ExtendedSharkTransaction st = ((SharkTransactionObject) status.getTransaction()).holder.transaction;
        log.debug("Rolling back Shark transaction {}", st);
        try {
            st.rollback();
        } catch (TransactionException e) {
            throw new TransactionSystemException("Could not roll back the Shark transaction", e);
        }
    }

    /**
     * Called for a participant that fails or is marked rollback-only; the flag lands on the shared
     * Holder, so the outermost commit sees isRollbackOnly true and rolls the Shark transaction
     * back instead.
     */
    @Override
    protected void doSetRollbackOnly(DefaultTransactionStatus status) {
        ((SharkTransactionObject) status.getTransaction()).holder.rollbackOnly = true;
    }

    @Override
    protected void doCleanupAfterCompletion(Object transaction) {
        SharkTransactionObject txObject = (SharkTransactionObject) transaction;
        // Spring calls this only for a transaction this manager began, so joined participants
        // never release; the tolerant unbind accepts a binding that is already gone.
        TransactionSynchronizationManager.unbindResourceIfPossible(this);
        releaseQuietly(txObject.holder.transaction);
        txObject.holder = null;
    }

    /**
     * Releasing gives the transaction's database connection back; a failure there is only logged,
     * so it cannot hide the outcome of the commit or rollback.
     */
    private void releaseQuietly(SharkTransaction st) {
        if (st == null) {
            return;
        }
        try {
            st.release();
        } catch (Exception e) {
            log.error("Could not release the Shark transaction", e);
        }
    }

    /**
     * What is bound to the thread: the Shark transaction and whether a participant marked it for
     * rollback.
     */
    private static class Holder {

        private final ExtendedSharkTransaction transaction;
        private boolean rollbackOnly;

        Holder(ExtendedSharkTransaction transaction) {
            this.transaction = transaction;
        }
    }

    private static class SharkTransactionObject implements SmartTransactionObject {

        /**
         * Null when nothing was bound at doGetTransaction, after doSuspend and after cleanup.
         */
        private Holder holder;

        @Override
        public boolean isRollbackOnly() {
            return holder != null && holder.rollbackOnly;
        }

        @Override
        public void flush() {
        }
    }
}
