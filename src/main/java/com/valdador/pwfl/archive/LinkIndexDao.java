package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes {@link LinkIndex} rows.
 */
public interface LinkIndexDao extends EditableDao<LinkIndex, Long> {
}
