package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes {@link LinkConnection} rows.
 */
public interface LinkConnectionDao extends EditableDao<LinkConnection, Long> {
}
