// Stand-in for the Shark workflow engine's DatabaseManager (the engine is served by no registry).
package com.lutris.appserver.server.sql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** Stand-in for the Shark workflow engine's DatabaseManager. It keeps the committed data objects in memory and hands out transactions on them; when configured with a database (configure), a transaction also carries a JDBC connection to it that commits and rolls back with the transaction */
public class DatabaseManager {

    private String url, user, password;

    /** Points the manager at a database: transactions then get a JDBC connection to it on demand. */
    public synchronized void configure(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public synchronized boolean hasDatabase() {
        return url != null && !url.isEmpty();
    }

    /** A new connection to the configured database (auto-commit on). */
    public java.sql.Connection openConnection() throws SQLException {
        String u, us, pw;
        synchronized (this) {
            u = url;
            us = user;
            pw = password;
        }
        if (u == null || u.isEmpty()) throw new SQLException("No database is configured for the DODS database manager");
        return java.sql.DriverManager.getConnection(u, us, pw);
    }

    /** Committed objects by type. */
    private final Map<String, List<CoreDO>> store = new LinkedHashMap<String, List<CoreDO>>();

    /**
     * Transactions in this stub keep data objects in memory and add them to the store map on
     * commit; only objects that report isDatabaseRow reach the configured database, through
     * executeInsert on the JDBC connection. DODS transactions instead write their data objects to
     * the database through SQL.
     */
    public DBTransaction createTransaction() throws SQLException, DatabaseManagerException {
        return new MemoryTransaction();
    }

    /** The committed objects of that type. */
    public synchronized List<CoreDO> getObjects(String type) {
        List<CoreDO> l = store.get(type);
        return l == null ? Collections.<CoreDO>emptyList() : new ArrayList<CoreDO>(l);
    }

    private synchronized void apply(List<CoreDO> inserted, List<CoreDO> deleted) {
        for (CoreDO d : deleted) {
            List<CoreDO> l = store.get(d.getClass().toString());
            if (l != null) l.remove(d);
            d.setPersistent(false);
        }
        for (CoreDO d : inserted) {
            d.setPersistent(true);
            if (d.isDatabaseRow()) continue;
            List<CoreDO> l = store.get(d.getClass().toString());
            if (l == null) store.put(d.getClass().toString(), l = new ArrayList<CoreDO>());
            if (!l.contains(d)) l.add(d);
        }
    }

    private class MemoryTransaction implements DBTransaction {
        private final List<CoreDO> pendingInserts = new ArrayList<CoreDO>();
        private final List<CoreDO> pendingDeletes = new ArrayList<CoreDO>();
        private final List<CoreDO> written = new ArrayList<CoreDO>();
        private final List<CoreDO> writtenDeletes = new ArrayList<CoreDO>();
        private final Deque<Runnable> undo = new LinkedList<Runnable>();
        private final Map<String, CommitAction> commitActions = new LinkedHashMap<String, CommitAction>();
        private boolean released;
        private java.sql.Connection connection;

        public synchronized java.sql.Connection getConnection() throws SQLException {
            checkOpen();
            if (connection == null) {
                connection = openConnection();
                connection.setAutoCommit(false);
            }
            return connection;
        }

        public synchronized void insert(CoreDO o) {
            if (!pendingInserts.contains(o)) pendingInserts.add(o);
            pendingDeletes.remove(o);
        }

        public synchronized void update(CoreDO o) {
            insert(o);
        }

        public synchronized void delete(CoreDO o) {
            pendingInserts.remove(o);
            if (!pendingDeletes.contains(o)) pendingDeletes.add(o);
        }

        public synchronized void write() throws SQLException {
            checkOpen();
            for (CoreDO o : pendingDeletes) {
                written.remove(o);
                writtenDeletes.add(o);
            }
            for (CoreDO o : pendingInserts) if (!written.contains(o)) written.add(o);
            pendingInserts.clear();
            pendingDeletes.clear();
        }

        public synchronized void commit() throws SQLException {
            write();
            for (CoreDO o : written) if (o.isDatabaseRow()) o.executeInsert(getConnection());
            if (!commitActions.isEmpty()) {
                java.sql.Connection c = getConnection();
                for (CommitAction a : new ArrayList<CommitAction>(commitActions.values())) a.run(c);
                commitActions.clear();
            }
            if (connection != null) connection.commit();
            apply(written, writtenDeletes);
            written.clear();
            writtenDeletes.clear();
            undo.clear();
        }

        public synchronized void rollback() throws SQLException {
            pendingInserts.clear();
            pendingDeletes.clear();
            written.clear();
            writtenDeletes.clear();
            while (!undo.isEmpty()) undo.pop().run();
            commitActions.clear();
            if (connection != null) connection.rollback();
        }

        public synchronized void release() {
            released = true;
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    // closing is all that is left to do with it
                }
                connection = null;
            }
        }

        public synchronized boolean isReleased() {
            return released;
        }

        public synchronized List<CoreDO> getObjects(String type) {
            List<CoreDO> res = new ArrayList<CoreDO>();
            for (CoreDO o : written) if (o.getClass().toString().equals(type)) res.add(o);
            return res;
        }

        public synchronized boolean addCommitAction(String key, CommitAction action) {
            if (commitActions.containsKey(key)) return false;
            commitActions.put(key, action);
            return true;
        }

        public synchronized void addRollbackAction(Runnable action) {
            undo.push(action);
        }

        private void checkOpen() throws SQLException {
            if (released) throw new SQLException("Transaction already released");
        }
    }
}
