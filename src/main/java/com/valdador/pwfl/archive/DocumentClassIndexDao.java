package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes {@link DocumentClassIndex} rows.
 */
public interface DocumentClassIndexDao extends EditableDao<DocumentClassIndex, Long> {
}
