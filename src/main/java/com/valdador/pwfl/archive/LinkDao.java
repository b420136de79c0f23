package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes {@link Link} rows.
 */
public interface LinkDao extends EditableDao<Link, Long> {
}
