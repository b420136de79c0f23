// Part of the stand-in for the Shark workflow engine (no class of the engine itself): see Shark.java.
package org.enhydra.shark.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the Shark workflow engine stand-in: users and groups in the program's database — the
 * engine's tables usertable (oid, version, userid, firstname, lastname, passwd, email…),
 * grouptable (oid, version, groupid, description) and usergrouptable (userid, groupid: oids),
 * which the program's own User and UserGroup entities map. Under a transaction the statements run
 * on its connection and are committed or rolled back with it; without one each call commits at once.
 */
final class JdbcUserGroups extends UserGroups {

    private final Store store;

    JdbcUserGroups(Store store) {
        this.store = store;
    }

    private interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    private <T> T sql(Object t, Work<T> w) {
        try {
            return store.withConnection(t, w::run);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static List<String> strings(Connection c, String q, Object... args) throws SQLException {
        List<String> res = new ArrayList<String>();
        try (PreparedStatement ps = Store.prepare(c, q, args); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) res.add(rs.getString(1));
        }
        return res;
    }

    private static Long oid(Connection c, String table, String idColumn, String id) throws SQLException {
        try (PreparedStatement ps = Store.prepare(c, "select oid from " + table + " where " + idColumn + " = ?", id); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getLong(1) : null;
        }
    }

    private static long requireOid(Connection c, String table, String idColumn, String id, String what) throws SQLException {
        Long oid = oid(c, table, idColumn, id);
        if (oid == null) throw new IllegalArgumentException("No " + what + " " + id);
        return oid;
    }

    boolean userExists(Object t, String u) {
        return sql(t, c -> oid(c, "usertable", "userid", u) != null);
    }

    boolean groupExists(Object t, String g) {
        return sql(t, c -> oid(c, "grouptable", "groupid", g) != null);
    }

    List<String> allUsers(Object t) {
        return sql(t, c -> strings(c, "select userid from usertable order by userid"));
    }

    List<String> allGroups(Object t) {
        return sql(t, c -> strings(c, "select groupid from grouptable order by groupid"));
    }

    List<String> usersOf(Object t, String group) {
        return sql(t, c -> strings(c, "select u.userid from usertable u join usergrouptable ug on ug.userid = u.oid "
                + "join grouptable g on g.oid = ug.groupid where g.groupid = ? order by u.userid", group));
    }

    String groupDescription(Object t, String g) {
        return sql(t, c -> {
            List<String> l = strings(c, "select description from grouptable where groupid = ?", g);
            return l.isEmpty() ? null : l.get(0);
        });
    }

    void createGroup(Object t, String g, String description) {
        sql(t, c -> {
            if (oid(c, "grouptable", "groupid", g) != null) throw new IllegalArgumentException("Group " + g + " exists");
            return Store.update(c, "insert into grouptable (oid, version, groupid, description) values (nextval('grouptable_oid_seq'), 0, ?, ?)", g, description);
        });
    }

    void updateGroup(Object t, String g, String description) {
        sql(t, c -> {
            requireOid(c, "grouptable", "groupid", g, "group");
            return Store.update(c, "update grouptable set description = ?, version = version + 1 where groupid = ?", description, g);
        });
    }

    void removeGroup(Object t, String g) {
        sql(t, c -> {
            long oid = requireOid(c, "grouptable", "groupid", g, "group");
            Store.update(c, "delete from usergrouptable where groupid = ?", oid);
            return Store.update(c, "delete from grouptable where oid = ?", oid);
        });
    }

    void addUserToGroup(Object t, String g, String u) {
        sql(t, c -> {
            long go = requireOid(c, "grouptable", "groupid", g, "group");
            long uo = requireOid(c, "usertable", "userid", u, "user");
            try (PreparedStatement ps = Store.prepare(c, "select 1 from usergrouptable where userid = ? and groupid = ?", uo, go); ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return 0;
            }
            return Store.update(c, "insert into usergrouptable (userid, groupid) values (?, ?)", uo, go);
        });
    }

    void removeUserFromGroup(Object t, String g, String u) {
        sql(t, c -> {
            long go = requireOid(c, "grouptable", "groupid", g, "group");
            Long uo = oid(c, "usertable", "userid", u);
            return uo == null ? 0 : Store.update(c, "delete from usergrouptable where userid = ? and groupid = ?", uo, go);
        });
    }

    boolean belongs(Object t, String g, String u) {
        return sql(t, c -> !strings(c, "select u.userid from usertable u join usergrouptable ug on ug.userid = u.oid "
                + "join grouptable g on g.oid = ug.groupid where g.groupid = ? and u.userid = ?", g, u).isEmpty());
    }

    void createUser(Object t, String g, String u, String password, String first, String last, String email) {
        sql(t, c -> {
            if (oid(c, "usertable", "userid", u) != null) throw new IllegalArgumentException("User " + u + " exists");
            Long go = g == null || g.isEmpty() ? null : requireOid(c, "grouptable", "groupid", g, "group");
            Store.update(c, "insert into usertable (oid, version, userid, firstname, lastname, passwd, email) "
                    + "values (nextval('usertable_oid_seq'), 0, ?, ?, ?, ?, ?)", u, first, last, digest(password), email);
            if (go != null) Store.update(c, "insert into usergrouptable (userid, groupid) values (?, ?)", oid(c, "usertable", "userid", u), go);
            return null;
        });
    }

    void updateUser(Object t, String u, String first, String last, String email) {
        sql(t, c -> {
            requireOid(c, "usertable", "userid", u, "user");
            return Store.update(c, "update usertable set firstname = ?, lastname = ?, email = ?, version = version + 1 where userid = ?", first, last, email, u);
        });
    }

    void removeUser(Object t, String u) {
        sql(t, c -> {
            long oid = requireOid(c, "usertable", "userid", u, "user");
            Store.update(c, "delete from usergrouptable where userid = ?", oid);
            return Store.update(c, "delete from usertable where oid = ?", oid);
        });
    }

    void setPassword(Object t, String u, String password) {
        sql(t, c -> {
            requireOid(c, "usertable", "userid", u, "user");
            return Store.update(c, "update usertable set passwd = ?, version = version + 1 where userid = ?", digest(password), u);
        });
    }

    User user(Object t, String u) {
        return sql(t, c -> {
            try (PreparedStatement ps = Store.prepare(c, "select firstname, lastname, email, passwd from usertable where userid = ?", u);
                    ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                User usr = new User();
                usr.firstName = rs.getString(1);
                usr.lastName = rs.getString(2);
                usr.email = rs.getString(3);
                usr.passwordDigest = rs.getString(4);
                return usr;
            }
        });
    }
}
