package com.lutris.appserver.server.sql;

/** Stand-in for the Shark workflow engine's DBTransaction. A unit of work on the store (and, for the engine stand-in, on the engine state: rollback undoes the changes) */
import java.sql.SQLException;
import java.util.List;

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
    /** Registers what undoes a change made under this transaction; rollback runs them, last first. */
    void addRollbackAction(Runnable action);
}
