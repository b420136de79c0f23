package com.valdador.pwfl.administration.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * User creation adds the requested group before validating, and the engine creates the user in
 * the first group of the set: a repeated name must not count twice, and any name (blank too)
 * must reach validation as a group.
 */
public class UserGroupMembershipTest {

    @Test
    public void aGroupNameTheUserHasAddsNoSecondMembership() {
        User user = new User("jan", "secret");
        user.addGroup("office");
        user.addGroup("office");
        user.addGroup(new UserGroup("office", "another description"));
        assertEquals(1, user.getGroups().size());
        user.addGroup("sales");
        assertEquals(2, user.getGroups().size());
    }

    @Test
    public void aBlankGroupNameStillReachesValidationAsAGroup() {
        User user = new User("jan", "secret");
        assertTrue(user.getGroups().isEmpty());
        user.addGroup("");
        assertEquals(1, user.getGroups().size());
    }
}
