// Part of the stand-in for the Shark workflow engine (no class of the engine itself): see Shark.java.
package org.enhydra.shark.standin;

import com.lutris.appserver.server.sql.DBTransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.enhydra.dods.DODS;

/**
 * Part of the Shark workflow engine stand-in: JDBC access to the program's database, on the
 * connection of the transaction a call runs under, or on a connection of its own (committed at
 * once) when it runs under none.
 */
final class Store {

    interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    <T> T withConnection(Object t, Work<T> w) throws SQLException {
        DBTransaction db = Engine.dbOf(t);
        if (db != null) return w.run(db.getConnection());
        try (Connection c = DODS.getDatabaseManager().openConnection()) {
            c.setAutoCommit(true);
            return w.run(c);
        }
    }

    static PreparedStatement prepare(Connection c, String q, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(q);
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            if (a instanceof java.util.Date && !(a instanceof Timestamp)) a = new Timestamp(((java.util.Date) a).getTime());
            ps.setObject(i + 1, a);
        }
        return ps;
    }

    static int update(Connection c, String q, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, q, args)) {
            return ps.executeUpdate();
        }
    }
}
