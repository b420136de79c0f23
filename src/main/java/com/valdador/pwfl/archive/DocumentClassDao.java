package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes {@link DocumentClass} rows, and makes and drops each class's index table
 * pm_idx000&lt;id&gt;.
 */
public interface DocumentClassDao extends EditableDao<DocumentClass, Long> {

	void createDocClassTable(Long documentClassId);

	void deleteDocClassTable(Long documentClassId);
}
