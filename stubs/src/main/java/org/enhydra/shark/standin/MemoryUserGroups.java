// Part of the stand-in for the Shark workflow engine (no class of the engine itself): see Shark.java.
package org.enhydra.shark.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lutris.appserver.server.sql.DBTransaction;

/**
 * Part of the Shark workflow engine stand-in: users and groups in memory (when no database is
 * configured). A change under a transaction is undone by its rollback.
 */
final class MemoryUserGroups extends UserGroups {

    private Map<String, User> users = new LinkedHashMap<String, User>();
    private Map<String, String> groups = new LinkedHashMap<String, String>();
    private Map<String, Set<String>> members = new LinkedHashMap<String, Set<String>>();

    private static User copy(User u) {
        User c = new User();
        c.firstName = u.firstName;
        c.lastName = u.lastName;
        c.email = u.email;
        c.passwordDigest = u.passwordDigest;
        return c;
    }

    /** Before a change under t: records how to undo it. */
    private synchronized void touch(Object t) {
        DBTransaction db = Engine.dbOf(t);
        if (db == null) return;
        final Map<String, User> u = new LinkedHashMap<String, User>();
        for (Map.Entry<String, User> e : users.entrySet()) u.put(e.getKey(), copy(e.getValue()));
        final Map<String, String> g = new LinkedHashMap<String, String>(groups);
        final Map<String, Set<String>> m = new LinkedHashMap<String, Set<String>>();
        for (Map.Entry<String, Set<String>> e : members.entrySet()) m.put(e.getKey(), new LinkedHashSet<String>(e.getValue()));
        db.addRollbackAction(() -> {
            synchronized (MemoryUserGroups.this) {
                users = u;
                groups = g;
                members = m;
            }
        });
    }

    synchronized boolean userExists(Object t, String u) {
        return users.containsKey(u);
    }

    synchronized boolean groupExists(Object t, String g) {
        return groups.containsKey(g);
    }

    synchronized List<String> allUsers(Object t) {
        return new ArrayList<String>(users.keySet());
    }

    synchronized List<String> allGroups(Object t) {
        return new ArrayList<String>(groups.keySet());
    }

    synchronized List<String> usersOf(Object t, String group) {
        Set<String> m = members.get(group);
        return m == null ? new ArrayList<String>() : new ArrayList<String>(m);
    }

    synchronized String groupDescription(Object t, String g) {
        return groups.get(g);
    }

    synchronized void createGroup(Object t, String g, String description) {
        if (groups.containsKey(g)) throw new IllegalArgumentException("Group " + g + " exists");
        touch(t);
        groups.put(g, description);
        members.put(g, new LinkedHashSet<String>());
    }

    synchronized void updateGroup(Object t, String g, String description) {
        requireGroup(g);
        touch(t);
        groups.put(g, description);
    }

    synchronized void removeGroup(Object t, String g) {
        requireGroup(g);
        touch(t);
        groups.remove(g);
        members.remove(g);
    }

    synchronized void addUserToGroup(Object t, String g, String u) {
        requireGroup(g);
        requireUser(u);
        touch(t);
        members.get(g).add(u);
    }

    synchronized void removeUserFromGroup(Object t, String g, String u) {
        requireGroup(g);
        touch(t);
        members.get(g).remove(u);
    }

    synchronized boolean belongs(Object t, String g, String u) {
        Set<String> m = members.get(g);
        return m != null && m.contains(u);
    }

    synchronized void createUser(Object t, String g, String u, String password, String first, String last, String email) {
        if (users.containsKey(u)) throw new IllegalArgumentException("User " + u + " exists");
        if (g != null && !g.isEmpty()) requireGroup(g);
        touch(t);
        User usr = new User();
        usr.firstName = first;
        usr.lastName = last;
        usr.email = email;
        usr.passwordDigest = digest(password);
        users.put(u, usr);
        if (g != null && !g.isEmpty()) members.get(g).add(u);
    }

    synchronized void updateUser(Object t, String u, String first, String last, String email) {
        requireUser(u);
        touch(t);
        User usr = users.get(u);
        usr.firstName = first;
        usr.lastName = last;
        usr.email = email;
    }

    synchronized void removeUser(Object t, String u) {
        requireUser(u);
        touch(t);
        users.remove(u);
        for (Set<String> m : members.values()) m.remove(u);
    }

    synchronized void setPassword(Object t, String u, String password) {
        requireUser(u);
        touch(t);
        users.get(u).passwordDigest = digest(password);
    }

    synchronized User user(Object t, String u) {
        User usr = users.get(u);
        return usr == null ? null : copy(usr);
    }

    private void requireUser(String u) {
        if (!users.containsKey(u)) throw new IllegalArgumentException("No user " + u);
    }

    private void requireGroup(String g) {
        if (!groups.containsKey(g)) throw new IllegalArgumentException("No group " + g);
    }
}
