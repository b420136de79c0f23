// Stand-in for the Shark workflow engine's SharkDODSUserTransaction (the engine is served by no registry).
package org.enhydra.shark.usertransaction;

import com.lutris.appserver.server.sql.DBTransaction;

import java.sql.SQLException;

import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;

/** Stand-in for the Shark workflow engine's SharkDODSUserTransaction. A user transaction (for user and group administration) over a DODS transaction */
public class SharkDODSUserTransaction implements UserTransaction {

    private final DBTransaction transaction;

    public SharkDODSUserTransaction(DBTransaction transaction) {
        this.transaction = transaction;
    }

    public DBTransaction getDODSTransaction() {
        return transaction;
    }

    public void commit() throws TransactionException {
        try {
            transaction.commit();
        } catch (SQLException e) {
            throw new TransactionException(e);
        }
    }

    public void rollback() throws TransactionException {
        try {
            transaction.rollback();
        } catch (SQLException e) {
            throw new TransactionException(e);
        }
    }

    public void release() throws TransactionException {
        if (transaction.isReleased()) return;
        try {
            transaction.rollback();
        } catch (SQLException e) {
            throw new TransactionException(e);
        } finally {
            transaction.release();
        }
    }
}
