package org.enhydra.shark.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.enhydra.shark.utilities.MiscUtilities;

/** Part of the Shark workflow engine stand-in: its users (password kept as digest) and groups. */
final class UserGroups {

    static final class User {
        String firstName, lastName, email, passwordDigest;

        User copy() {
            User u = new User();
            u.firstName = firstName;
            u.lastName = lastName;
            u.email = email;
            u.passwordDigest = passwordDigest;
            return u;
        }
    }

    static final class Snapshot {
        final Map<String, User> users = new LinkedHashMap<String, User>();
        final Map<String, String> groups = new LinkedHashMap<String, String>();
        final Map<String, Set<String>> members = new LinkedHashMap<String, Set<String>>();
    }

    private Map<String, User> users = new LinkedHashMap<String, User>();
    private Map<String, String> groups = new LinkedHashMap<String, String>();
    private Map<String, Set<String>> members = new LinkedHashMap<String, Set<String>>();

    synchronized Snapshot snapshot() {
        Snapshot s = new Snapshot();
        for (Map.Entry<String, User> e : users.entrySet()) s.users.put(e.getKey(), e.getValue().copy());
        s.groups.putAll(groups);
        for (Map.Entry<String, Set<String>> e : members.entrySet()) s.members.put(e.getKey(), new LinkedHashSet<String>(e.getValue()));
        return s;
    }

    synchronized void restore(Snapshot s) {
        users = s.users;
        groups = s.groups;
        members = s.members;
    }

    synchronized boolean userExists(String u) {
        return users.containsKey(u);
    }

    synchronized boolean groupExists(String g) {
        return groups.containsKey(g);
    }

    synchronized List<String> allUsers() {
        return new ArrayList<String>(users.keySet());
    }

    synchronized List<String> allGroups() {
        return new ArrayList<String>(groups.keySet());
    }

    synchronized List<String> usersOf(String group) {
        Set<String> m = members.get(group);
        return m == null ? new ArrayList<String>() : new ArrayList<String>(m);
    }

    synchronized String groupDescription(String g) {
        return groups.get(g);
    }

    synchronized void createGroup(String g, String description) {
        if (groups.containsKey(g)) throw new IllegalArgumentException("Group " + g + " exists");
        groups.put(g, description);
        members.put(g, new LinkedHashSet<String>());
    }

    synchronized void updateGroup(String g, String description) {
        requireGroup(g);
        groups.put(g, description);
    }

    synchronized void removeGroup(String g) {
        requireGroup(g);
        groups.remove(g);
        members.remove(g);
    }

    synchronized void addUserToGroup(String g, String u) {
        requireGroup(g);
        requireUser(u);
        members.get(g).add(u);
    }

    synchronized void removeUserFromGroup(String g, String u) {
        requireGroup(g);
        members.get(g).remove(u);
    }

    synchronized boolean belongs(String g, String u) {
        Set<String> m = members.get(g);
        return m != null && m.contains(u);
    }

    synchronized void createUser(String g, String u, String password, String first, String last, String email) {
        if (users.containsKey(u)) throw new IllegalArgumentException("User " + u + " exists");
        if (g != null && !g.isEmpty()) requireGroup(g);
        User usr = new User();
        usr.firstName = first;
        usr.lastName = last;
        usr.email = email;
        usr.passwordDigest = MiscUtilities.passwordDigest(password);
        users.put(u, usr);
        if (g != null && !g.isEmpty()) members.get(g).add(u);
    }

    synchronized void updateUser(String u, String first, String last, String email) {
        User usr = requireUser(u);
        usr.firstName = first;
        usr.lastName = last;
        usr.email = email;
    }

    synchronized void removeUser(String u) {
        requireUser(u);
        users.remove(u);
        for (Set<String> m : members.values()) m.remove(u);
    }

    synchronized void setPassword(String u, String password) {
        requireUser(u).passwordDigest = MiscUtilities.passwordDigest(password);
    }

    synchronized boolean validate(String u, String password) {
        User usr = users.get(u);
        return usr != null && password != null && MiscUtilities.passwordDigest(password).equals(usr.passwordDigest);
    }

    synchronized User user(String u) {
        return users.get(u);
    }

    synchronized String realName(String u) {
        User usr = users.get(u);
        if (usr == null) return null;
        return ((usr.firstName == null ? "" : usr.firstName) + " " + (usr.lastName == null ? "" : usr.lastName)).trim();
    }

    private User requireUser(String u) {
        User usr = users.get(u);
        if (usr == null) throw new IllegalArgumentException("No user " + u);
        return usr;
    }

    private void requireGroup(String g) {
        if (!groups.containsKey(g)) throw new IllegalArgumentException("No group " + g);
    }
}
