// Stand-in for the Shark workflow engine's CoreDO (the engine is served by no registry).
package com.lutris.appserver.server.sql;

/** Stand-in for the Shark workflow engine's CoreDO. A data object that a DBTransaction inserts or deletes; the stand-in keeps such objects in memory (DatabaseManager) */
public abstract class CoreDO {

    private boolean persistent;
    private final long oid;
    private static long nextOid = 1;

    protected CoreDO() {
        synchronized (CoreDO.class) {
            oid = nextOid++;
        }
    }

    /** Whether the object stands in the store (it was inserted by a committed transaction). */
    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public long getOId() {
        return oid;
    }

    /**
     * Whether the object is a row of the database, which executeInsert writes when its transaction
     * commits; the engine's own objects live in memory.
     */
    protected boolean isDatabaseRow() {
        return false;
    }

    /** Inserts the object's row on the connection of the committing transaction. */
    protected void executeInsert(java.sql.Connection connection) throws java.sql.SQLException {
    }
}
