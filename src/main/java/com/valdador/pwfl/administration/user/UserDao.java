package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes {@link User} rows.
 */
public interface UserDao extends EditableDao<User, Long> {

    /** Copies the state of a detached user onto the persistent one and returns that. */
    User merge(User user);
}
