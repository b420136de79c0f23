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
}
