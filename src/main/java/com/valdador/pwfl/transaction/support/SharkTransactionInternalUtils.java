package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.util.SpringContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.enhydra.shark.Shark;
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
     * The engine's key (oid) of the process's row, read in the transaction, or null while the
     * process has no row yet (one the transaction made, written when it commits).
     */
    public static Long getProcessObjectId(String processId, ExtendedSharkTransaction transaction) throws SQLException {
        return objectId("select " + objectIdColumn() + " from processes where id = ?", processId, transaction);
    }

    /**
     * The engine's key (oid) of the activity's row, read in the transaction, or null while the
     * activity has no row yet.
     */
    public static Long getActivityObjectId(String processId, String activityId, ExtendedSharkTransaction transaction) throws SQLException {
        return objectId("select " + objectIdColumn() + " from activities where id = ? and processid = ?", activityId,
                transaction, processId);
    }

    /** The engine's object id column, as its database manager is configured (DatabaseManager.ObjectIdColumnName). */
    private static String objectIdColumn() {
        return Shark.getInstance().getProperties().getProperty("DatabaseManager.ObjectIdColumnName", "oid");
    }

    private static Long objectId(String sql, String key, ExtendedSharkTransaction transaction, String... more) throws SQLException {
        Connection c = transaction.getDODSTransaction().getConnection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, key);
            for (int i = 0; i < more.length; i++) {
                ps.setString(i + 2, more[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }
}
