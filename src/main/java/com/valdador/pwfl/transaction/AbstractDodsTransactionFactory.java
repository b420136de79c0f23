/*
 * Caps how many DODS database transactions are open at once and wraps each one in an
 * ExtendedSharkTransaction. createSharkTransaction obtains a DBTransaction through
 * getDbTransaction, which blocks under a fair lock until the count is below the maximum or the
 * timeout passes, then increments the count. The release handler attached to each transaction
 * calls releaseDbTransaction, which decrements the count and wakes waiting threads. Subclasses set
 * the limit and timeout and may override createDbTransaction.
 */
package com.valdador.pwfl.transaction;

import com.lutris.appserver.server.sql.DBTransaction;
import com.talrarex.enhydra.shark.TransactionCalleeLogger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.enhydra.dods.DODS;
import org.enhydra.shark.api.TransactionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDodsTransactionFactory {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Fair lock, so waiting threads acquire it in roughly arrival order.
     */
    private final Lock lock = new ReentrantLock(true);
    private final Condition available = lock.newCondition();

    /**
     * Wait limit in seconds; left at 0, a caller that finds no free slot fails at once.
     */
    private int timeout;
    /**
     * Zero or negative means no limit; see transactionAvailable.
     */
    private int maxTransactionCount;
    private int currentTransactionCount = 0;

    protected void setTimeout(int timeoutSeconds) {
        this.timeout = timeoutSeconds;
    }

    protected void setMaxTransactionCount(int maxTransactionCount) {
        this.maxTransactionCount = maxTransactionCount;
    }

    public int getMaxTransactionCount() {
        return maxTransactionCount;
    }

    public int getCurrentTransactionCount() {
        return currentTransactionCount;
    }

    protected ExtendedSharkTransaction createSharkTransaction() throws TransactionException {
        // The handler must run exactly once per transaction for the count to stay correct;
        // ExtendedSharkTransaction.release calls it even if the base release fails.
        return new ExtendedSharkTransaction(getDbTransaction(), new ExtendedSharkTransaction.ReleaseHandler() {

            @Override
            public void released(ExtendedSharkTransaction transaction) {
                releaseDbTransaction(transaction.getDODSTransaction());
            }
        });
    }

    protected DBTransaction createDbTransaction() throws TransactionException {
        try {
            DBTransaction transaction = DODS.getDatabaseManager().createTransaction();
            TransactionCalleeLogger.logCallee(logger, transaction);
            return transaction;
        } catch (Exception e) {
            throw new TransactionException("Cannot create DODS transaction", e);
        }
    }

    private DBTransaction getDbTransaction() throws TransactionException {
        long started = System.currentTimeMillis();
        lock.lock();
        try {
            // The start time is taken before locking, so time spent waiting for the lock counts
            // against the timeout.
            waitForAvailableTransactions(started);
            DBTransaction transaction = createDbTransaction();
            // Incremented only after createDbTransaction succeeds, so a failed creation takes no
            // slot.
            currentTransactionCount++;
            if (logger.isDebugEnabled()) {
                logger.debug("{}: DBTransactionCreated [{}] - status: {}", this, transactionId(transaction), currentStatus());
            }
            return transaction;
        } finally {
            lock.unlock();
        }
    }

    private void waitForAvailableTransactions(long startedTime) throws TransactionException {
        // A loop, because signalAll wakes every waiter and another thread may take the freed slot
        // first.
        while (!transactionAvailable()) {
            long elapsed = System.currentTimeMillis() - startedTime;
            // Remaining seconds are recomputed each round from the original start: with a 30
            // second timeout and 12500 ms elapsed, toSeconds gives 12 and remaining is 18.
            long remaining = timeout - TimeUnit.MILLISECONDS.toSeconds(elapsed);

            if (logger.isDebugEnabled()) {
                logger.debug("{}: No shark transactions currently available (timeout in {} [s]) - {}", this, remaining, currentStatus());
            }
            try {
                // await returns false when the time runs out; with remaining at or below zero it
                // returns false at once and the caller gives up.
                if (!available.await(remaining, TimeUnit.SECONDS)) {
                    throw new TransactionException("Waiting for available shark transaction timed out (deadlock?)");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting the interruption into a
                // TransactionException.
                Thread.currentThread().interrupt();
                throw new TransactionException("Thread waiting for shark transaction was interrupted", e);
            }
        }
    }

    private boolean transactionAvailable() {
        if (maxTransactionCount > 0) {
            return currentTransactionCount < maxTransactionCount;
        }
        return true;
    }

    private void releaseDbTransaction(DBTransaction dbTransaction) {
        lock.lock();
        try {
            currentTransactionCount--;
            if (logger.isDebugEnabled()) {
                logger.debug("{}: DBTransactionReleased [{}] - {}", this, transactionId(dbTransaction), currentStatus());
            }
            available.signalAll();
        } finally {
            lock.unlock();
        }
    }

    private String currentStatus() {
        return new StringBuilder().append("transactionCount:").append(currentTransactionCount).append(" | ").append("max: ")
                .append(maxTransactionCount).toString();
    }

    /**
     * The hash code serves only as a label to match create and release log lines; null gives -1.
     */
    private int transactionId(DBTransaction transaction) {
        if (transaction == null) {
            return -1;
        }
        return transaction.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
