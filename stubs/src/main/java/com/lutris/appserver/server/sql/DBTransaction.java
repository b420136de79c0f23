// Stand-in for the Shark workflow engine's DBTransaction (the engine is served by no registry).
package com.lutris.appserver.server.sql;

import java.sql.SQLException;
import java.util.List;

/** Stand-in for the Shark workflow engine's DBTransaction. A unit of work on the store (and, for the engine stand-in, on the engine state: rollback undoes the changes) */
public interface DBTransaction {
    void insert(CoreDO object);
    void update(CoreDO object);
    void delete(CoreDO object);
    /** Applies the buffered inserts and deletes to the store, for this transaction. */
    void write() throws SQLException;
    void commit() throws SQLException;
    void rollback() throws SQLException;
    void release();
    boolean isReleased();
    /** The objects of that type (Class.toString()) this transaction wrote and has not deleted. */
    List<CoreDO> getObjects(String type);
    /** The JDBC connection of this transaction (opened on first use, committed, rolled back and closed with it). */
    java.sql.Connection getConnection() throws SQLException;
    /** What a commit does on the JDBC connection before it commits it. */
    interface CommitAction {
        void run(java.sql.Connection connection) throws SQLException;
    }

    /**
     * Registers what the commit writes, once per key until the transaction commits or rolls back;
     * returns whether it was registered now.
     */
    boolean addCommitAction(String key, CommitAction action);
    /** Registers what undoes a change made under this transaction; rollback runs them, last first. */
    void addRollbackAction(Runnable action);
}
