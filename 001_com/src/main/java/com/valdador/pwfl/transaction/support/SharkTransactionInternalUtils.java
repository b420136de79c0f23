package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.util.SpringContext;

import org.enhydra.shark.api.SharkTransaction;

/**
 * Access to the program's own side of the Shark transactions: the manager as
 * {@link InternalSharkTransactionManager} and a transaction as {@link ExtendedSharkTransaction}.
 */
public class SharkTransactionInternalUtils {

    private SharkTransactionInternalUtils() {
    }

    public static InternalSharkTransactionManager getInternalSharkTransactionManager() {
        return SpringContext.getBean(InternalSharkTransactionManager.class);
    }

    /**
     * @throws IllegalArgumentException when the engine did not make the transaction through the
     *             program's transaction factory
     */
    public static ExtendedSharkTransaction getAsExtendedSharkTransaction(SharkTransaction transaction) {
        if (transaction instanceof ExtendedSharkTransaction) {
            return (ExtendedSharkTransaction) transaction;
        }
        throw new IllegalArgumentException("Not an ExtendedSharkTransaction: " + (transaction == null ? null : transaction.getClass().getName()));
    }

    /**
     * The engine's numeric id of a process, which its key begins with ("1234_pkg_proc" is 1234).
     *
     * @param transaction the transaction the process is known in
     * @throws IllegalArgumentException for a key that does not begin with a number
     */
    public static Long getProcessObjectId(String processId, ExtendedSharkTransaction transaction) {
        return leadingNumber(processId);
    }

    /**
     * The engine's numeric id of an activity of the process, which the activity's key begins with.
     *
     * @throws IllegalArgumentException for a key that does not begin with a number
     */
    public static Long getActivityObjectId(String processId, String activityId, ExtendedSharkTransaction transaction) {
        return leadingNumber(activityId);
    }

    static Long leadingNumber(String key) {
        int end = 0;
        while (key != null && end < key.length() && Character.isDigit(key.charAt(end))) {
            end++;
        }
        if (end == 0) {
            throw new IllegalArgumentException("Not an engine key with a numeric id: " + key);
        }
        return Long.valueOf(key.substring(0, end));
    }
}
