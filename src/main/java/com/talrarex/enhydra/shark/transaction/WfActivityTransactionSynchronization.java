/*
 * Records the activity acceptances made inside one workflow transaction and, once that transaction
 * ends, writes one status row per accepted activity through ActivityStatusManager. Callers
 * register each acceptance, and optionally its failure reason, while the transaction runs. The
 * synchronization callbacks then pick the outcome: afterCommit writes SUCCESSFUL rows, while
 * afterCommitError and beforeRollback write FAILED rows with a stack trace. A shared atomic flag
 * lets only the first of these writes happen, and each write runs in its own Hibernate transaction
 * whose errors are logged, not rethrown.
 */
package com.talrarex.enhydra.shark.transaction;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.workflow.activities.ActivityStatusManager;
import com.talrarex.database.workflow.activities.ActivityStatusType;
import com.valdador.pwfl.transaction.support.SharkTransactionSynchronization;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.TransactionException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Przechowuje informacje o wywołaniach akceptacji zadań w ramach
 * danej transakcji workflow.
 */
public class WfActivityTransactionSynchronization implements SharkTransactionSynchronization {

    private final static Logger logger = Logger.getLogger(WfActivityTransactionSynchronization.class);
    /**
     * Mapa [identyfikator procesu][identyfikator zadania -> dane zadania].
     */
    private final Map<String, Map<String, ActivityStatusData>> activitiesStatusesPool =
            new HashMap<String, Map<String, ActivityStatusData>>();

    /**
     * Flipped by whichever of setStatusesSuccessful or setStatusesFailed passes compareAndSet
     * first; after that both do nothing, so a commit error followed by a rollback writes rows only
     * once.
     */
    private final AtomicBoolean statusesSet = new AtomicBoolean();

    @Override
    public void afterCommit() {
        setStatusesSuccessful();
    }

    @Override
    public void afterCommitError(Throwable commitError) {
        // The commit error becomes the trace for every activity that has no failure reason of its
        // own.
        setStatusesFailed(commitError);
    }

    @Override
    public void beforeRollback() {
        // A generic exception built here serves as the trace for activities with no registered
        // reason.
        setStatusesFailed(new TransactionException(
                "Wywołano rollback() na transakcji, w której akceptowano zadanie."));
    }

    /**
     * Nothing to do here, because the FAILED rows were already written in beforeRollback.
     */
    @Override
    public void afterRollback() {
    }

    /**
     * Dodaje dane zadania do mapy.
     *
     */
    public void registerActivityAcceptance(final String processId, final String activityId,
            final String authorUserName, final Date acceptanceStart, final Boolean checkFormAccept) {
        // The inner map is created on the first acceptance for a process; registering the same
        // process and activity again replaces the earlier data, so only the latest author and
        // start time remain.
        if (!activitiesStatusesPool.containsKey(processId)) {
            activitiesStatusesPool.put(processId, new HashMap<String, ActivityStatusData>());
        }
        activitiesStatusesPool.get(processId).put(activityId,
                new ActivityStatusData(authorUserName, acceptanceStart, checkFormAccept));
    }

    /**
     * Zgłasza błąd akceptacji zadania.
     */
    public void registerActivityAcceptanceFailReason(final String processId,
            final String activityId, final Throwable acceptanceFailReason)
            throws TransactionException {
        // Precondition: registerActivityAcceptance must already have run for this pair, otherwise
        // a TransactionException is thrown and nothing is stored.
        if ((!activitiesStatusesPool.containsKey(processId))
                || (!activitiesStatusesPool.get(processId).containsKey(activityId))) {
            throw new TransactionException("Zadanie: [" + activityId + "] z procesu: [" + processId
                    + "] nie zostało zarejestrowane w tej transakcji.");
        } else {
            activitiesStatusesPool.get(processId).get(activityId)
                    .setAcceptanceFailReason(acceptanceFailReason);
        }
    }

    /**
     * Renders the throwable's printStackTrace output into a String; returns null only if printing
     * throws, and in that case StringUtils.left passes the null on, so the row gets no trace.
     */
    private String getStackTrace(final Throwable throwable) {
        StringWriter stringWriter = null;
        PrintWriter printWriter = null;
        try {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter, true);
            throwable.printStackTrace(printWriter);
            return stringWriter.toString();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    private void setStatusesFailed(final Throwable throwable) {
        // Only the first caller gets past compareAndSet; the flag stays set even if the write
        // below fails, so no later callback retries it.
        if (statusesSet.compareAndSet(false, true)) {
            Transaction transaction = null;
            try {
                // All rows are added under one Hibernate transaction that is committed after the
                // loops, so one failing row rolls back every row in the batch.
                Session session = HibernateUtil.getSession();
                transaction = session.beginTransaction();
                Map<String, ActivityStatusData> pool;
                ActivityStatusData statusData;
                for (String processId : activitiesStatusesPool.keySet()) {
                    pool = activitiesStatusesPool.get(processId);
                    for (String activityId : pool.keySet()) {
                        statusData = pool.get(activityId);
                        // A reason registered for the activity wins over the transaction-wide
                        // throwable. The trace is cut to what the column holds (4000 characters).
                        final String stackTrace = StringUtils.left(getStackTrace(
                                (statusData.getAcceptanceFailReason() != null) ? statusData.getAcceptanceFailReason() : throwable), 4000);
                        // Duration is in milliseconds and is taken per activity, e.g. a start at
                        // 1000 ms and an end at 3500 ms stores 2500. acceptanceStart must be
                        // non-null, or the resulting exception aborts the whole batch.
                        final Date acceptanceEnd = new Date();
                        ActivityStatusManager.addActivityStatus(
                                session,
                                processId,
                                activityId,
                                statusData.getAuthorUserName(),
                                acceptanceEnd,
                                ActivityStatusType.FAILED,
                                stackTrace,
                                (acceptanceEnd.getTime() - statusData.getAcceptanceStart().getTime()),
                                statusData.checkFormAccept);
                    }
                }
                transaction.commit();
            } catch (Exception e) {
                // Errors are only logged, so the outcome of the workflow transaction itself is not
                // affected by a failed status write.
                logger.error(e.getMessage(), e);
                try {
                    // If the failure happened before beginTransaction returned, transaction is
                    // still null; the exception that follows is caught and logged by the inner
                    // handler.
                    transaction.rollback();
                } catch (Exception innerException) {
                    logger.error(innerException.getMessage(), innerException);
                }
            }
        }
    }

    /**
     * Mirrors setStatusesFailed with SUCCESSFUL and no trace, and shares its flag, so once this
     * has run a later failure callback writes nothing.
     */
    private void setStatusesSuccessful() {
        if (statusesSet.compareAndSet(false, true)) {
            Transaction transaction = null;
            try {
                Session session = HibernateUtil.getSession();
                transaction = session.beginTransaction();
                Map<String, ActivityStatusData> pool;
                ActivityStatusData statusData;
                for (String processId : activitiesStatusesPool.keySet()) {
                    pool = activitiesStatusesPool.get(processId);
                    for (String activityId : pool.keySet()) {
                        statusData = pool.get(activityId);
                        final Date acceptanceEnd = new Date();
                        ActivityStatusManager.addActivityStatus(
                                session,
                                processId,
                                activityId,
                                statusData.getAuthorUserName(),
                                acceptanceEnd,
                                ActivityStatusType.SUCCESSFUL,
                                null,
                                (acceptanceEnd.getTime() - statusData.getAcceptanceStart().getTime()),
                                statusData.checkFormAccept);
                    }
                }
                transaction.commit();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                try {
                    transaction.rollback();
                } catch (Exception innerException) {
                    logger.error(innerException.getMessage(), innerException);
                }
            }
        }
    }

    /**
     * Przechowuje dane zadania w ramach transakcji.
     *
     */
    private class ActivityStatusData {

        private String authorUserName;
        private Date acceptanceStart;
        private Throwable acceptanceFailReason;
        /**
         * Passed unchanged to addActivityStatus; the outer class reads this field directly rather
         * than through a getter.
         */
        private Boolean checkFormAccept;

        /**
         * acceptanceFailReason starts as null and is set only through
         * registerActivityAcceptanceFailReason.
         */
        ActivityStatusData(final String authorUserName, final Date acceptanceStart, final Boolean checkFormAccept) {
            this.authorUserName = authorUserName;
            this.acceptanceStart = acceptanceStart;
            this.checkFormAccept = checkFormAccept;
        }

        /**
         * Zwraca przyczynę błędu akceptacji. Jeśli nie wystąpił, nie jest
         * ustawiona, więc zwraca null.
         *
         */
        Throwable getAcceptanceFailReason() {
            return acceptanceFailReason;
        }

        /**
         * Zwraca datę rozpoczęcia akceptacji.
         *
         */
        Date getAcceptanceStart() {
            return acceptanceStart;
        }

        /**
         * Zwraca nazwę autora akceptującego zadanie.
         *
         */
        String getAuthorUserName() {
            return authorUserName;
        }

        /**
         * Ustawia przyczynę błędu akceptacji zadania.
         *
         */
        void setAcceptanceFailReason(final Throwable acceptanceFailReason) {
            this.acceptanceFailReason = acceptanceFailReason;
        }
    }
}
