package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes {@link Role} rows.
 */
public interface RoleDao extends EditableDao<Role, Long> {

    /** The role of that id in that process of that package, or null. */
    Role getRole(String packageId, String processDefId, String roleId);
}
