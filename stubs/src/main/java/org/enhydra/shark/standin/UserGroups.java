// Part of the stand-in for the Shark workflow engine (no class of the engine itself): see Shark.java.
package org.enhydra.shark.standin;

import java.util.List;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.utilities.MiscUtilities;

/**
 * Part of the Shark workflow engine stand-in: its users (password kept as digest) and groups.
 * Each call takes the transaction it runs under (a UserTransaction or SharkTransaction, or null
 * for none): MemoryUserGroups keeps them in memory, JdbcUserGroups in the program's database
 * (usertable, grouptable, usergrouptable), where the program's own user entities read them.
 */
abstract class UserGroups {

    static final class User {
        String firstName, lastName, email, passwordDigest;
    }

    abstract boolean userExists(Object t, String u);

    abstract boolean groupExists(Object t, String g);

    abstract List<String> allUsers(Object t);

    abstract List<String> allGroups(Object t);

    abstract List<String> usersOf(Object t, String group);

    abstract String groupDescription(Object t, String g);

    abstract void createGroup(Object t, String g, String description);

    abstract void updateGroup(Object t, String g, String description);

    abstract void removeGroup(Object t, String g);

    abstract void addUserToGroup(Object t, String g, String u);

    abstract void removeUserFromGroup(Object t, String g, String u);

    abstract boolean belongs(Object t, String g, String u);

    abstract void createUser(Object t, String g, String u, String password, String first, String last, String email);

    abstract void updateUser(Object t, String u, String first, String last, String email);

    abstract void removeUser(Object t, String u);

    abstract void setPassword(Object t, String u, String password);

    /** The user, or null. */
    abstract User user(Object t, String u);

    boolean validate(Object t, String u, String password) {
        User usr = user(t, u);
        return usr != null && password != null && digest(password).equals(usr.passwordDigest);
    }

    String realName(Object t, String u) {
        User usr = user(t, u);
        if (usr == null) return null;
        return ((usr.firstName == null ? "" : usr.firstName) + " " + (usr.lastName == null ? "" : usr.lastName)).trim();
    }

    static String digest(String password) {
        try {
            return MiscUtilities.passwordDigest(password);
        } catch (RootException e) {
            throw new IllegalStateException(e);
        }
    }
}
