package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes {@link UserGroup} rows.
 */
public interface UserGroupDao extends EditableDao<UserGroup, Long> {
}
