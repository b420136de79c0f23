package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes {@link Domain} rows.
 */
public interface DomainDao extends EditableDao<Domain, Long> {
}
