package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes the document class protections ({@link DocumentProtection}).
 */
public interface DocumentProtectionDao extends EditableDao<DocumentProtection, Long> {
}
