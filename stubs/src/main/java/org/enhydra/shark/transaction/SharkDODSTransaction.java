// Stand-in for the Shark workflow engine's SharkDODSTransaction (the engine is served by no registry).
package org.enhydra.shark.transaction;

import com.lutris.appserver.server.sql.CoreDO;
import com.lutris.appserver.server.sql.DBTransaction;

import java.sql.SQLException;
import java.util.Iterator;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.transaction.SharkInternalTransaction;

/**
 * Stand-in for the Shark workflow engine's SharkDODSTransaction: a Shark transaction over a DODS
 * transaction. The engine records on it how to undo its changes (rollback runs them) and locks the
 * processes it changes for it until it commits, rolls back or is released.
 */
public class SharkDODSTransaction implements SharkInternalTransaction {

    private DBTransaction transaction;
    private boolean readOnly;

    public SharkDODSTransaction(DBTransaction transaction) {
        this.transaction = transaction;
    }

    public DBTransaction getDODSTransaction() {
        return transaction;
    }

    /** Flushes the buffered changes of the DODS transaction. */
    public void write() throws TransactionException {
        try {
            transaction.write();
        } catch (SQLException e) {
            throw new TransactionException(e);
        }
    }

    /** The data objects of that type (Class.toString()) that this transaction wrote. */
    public Iterator iterator4type(String type) {
        return transaction.getObjects(type).iterator();
    }

    public void commit() throws TransactionException {
        write();
        try {
            transaction.commit();
        } catch (SQLException e) {
            throw new TransactionException(e);
        }
        Shark.releaseLocks(this);
    }

    public void rollback() throws TransactionException {
        try {
            transaction.rollback();
        } catch (SQLException e) {
            throw new TransactionException(e);
        } finally {
            Shark.releaseLocks(this);
        }
    }

    /** Ends the transaction: what it did not commit is rolled back, and the process locks it holds are released. */
    public void release() throws TransactionException {
        if (transaction.isReleased()) return;
        try {
            transaction.rollback();
        } catch (SQLException e) {
            throw new TransactionException(e);
        } finally {
            transaction.release();
            Shark.releaseLocks(this);
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
